/*
 * A screen for editing one open or pending trade. onCreate looks up the trade by the order number
 * passed in the Intent and fills the views from it. It also registers mHandlerModel with the
 * shared Model under this activity's toString() key, and onDestroy removes it with the same key.
 * Stop loss, take profit and pending price are picked in PickerActivity under request code 7 and
 * come back through onActivityResult. Volume is stepped through a quick-action popup. The Update
 * and Close/Delete buttons hand the order to the TradeSession, and the model's replies then drive
 * the progress, error, requote and result dialogs.
 */
package com.dorvovik.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.Strings;
import com.dorvovik.model.TradeSession;
import com.dorvovik.model.messages.ModelMessage;
import com.dorvovik.model.records.SymbolInfo;
import com.dorvovik.model.records.TickData;
import com.dorvovik.model.records.TradeRecord;
import com.dorvovik.ui.dialogs.MessageDialog;
import com.dorvovik.ui.dialogs.TradeProgressDialog;
import com.dorvovik.ui.dialogs.YesNoDialog;
import com.dorvovik.ui.quickaction.ActionItem;
import com.dorvovik.ui.quickaction.QuickAction;
import com.dorvovik.ui.stuff.DorvovikToast;
import com.dorvovik.utils.FormatUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * Market orders are told apart by cmd below 2 and pending ones by cmd 2 and up. This split decides
 * the button label, whether the price field is editable, which price is sent on update, and
 * whether volume is sent on close.
 */
public class EditOrderActivity extends Activity {
	
	/**
	 * Opaque ARGB colours for the profit text: green for zero or positive, red for negative, and
	 * blue whenever the model is in points view, whatever the sign.
	 */
	private final int COLOR_PROFIT_UP = 0xFF00CC00;
	private final int COLOR_PROFIT_DOWN = 0xFFCC0000;
	private final int COLOR_PROFIT_POINTS = 0xFF0000CC;
	
	/**
	 * The order number travels under the "order" extra, which onCreate reads with -1 as its
	 * default.
	 */
	public static void startForResult(Activity from, int requestCode, int order) {
		
		Intent intent = new Intent();
		intent.setClass(from, EditOrderActivity.class);
		intent.putExtra("order", order);
		
		from.startActivityForResult(intent, requestCode);
	}

	/**
	 * Set in onCreate from requestFeature; both setTitle overloads check it to pick between the
	 * custom title views and the platform title.
	 */
	private boolean mCustomTitleSupported = false;
	private TextView mAppTitle;
	private TextView mScreenSection;

	private TextView mTextView_Order,
	mTextView_Info,
	mTextView_Time,
	mTextView_Market,
	mTextView_Symbol,
	mTextView_Profit;
	
	private EditText mEditText_SL, mEditText_TP, mEditText_Price, mEditText_Vol;
	private ImageView imgShowVol;

	/**
	 * With a custom title, the app name and section go to separate views. Otherwise they are
	 * joined into one platform title, such as "AppName - Section".
	 */
	public void setTitle(String title, String section) {
		if (mCustomTitleSupported) {
			mAppTitle.setText(title);
			mScreenSection.setText(section);
		} else {
			super.setTitle(title + " - " + section);
		}
	}

	/**
	 * Clears the section label so a stale section is not left next to a new title.
	 */
	@Override
	public void setTitle(CharSequence title) {
		if (mCustomTitleSupported) {
			mAppTitle.setText(title);
			mScreenSection.setText("");
		} else {
			super.setTitle(title);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception thrown while building the screen sends the user to MainActivity and closes
		// this one instead of leaving a half-filled screen.
		try {
			super.onCreate(savedInstanceState);
			
			// requestFeature has to come before setContentView, or Android rejects it. The
			// returned flag records whether the custom title layout can be used.
			mCustomTitleSupported = getWindow().requestFeature(
					Window.FEATURE_CUSTOM_TITLE);
			
			setContentView(R.layout.screen_order_edit);
			
			if (mCustomTitleSupported) {
				// The custom title layout exists only after setFeatureInt, so the title views are
				// looked up after this call.
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
				mAppTitle = (TextView) findViewById(R.id.app_name);
				mScreenSection = (TextView) findViewById(R.id.app_section_name);
				setTitle(Strings.get(R.string.AppName), Strings.get(R.string.ScreenTitle_EditOrder));
				
				Button btnSearch = (Button) findViewById(R.id.btnSearch);
				btnSearch.setVisibility(View.GONE);
				
				// Moves the section label to the right edge, vertically centred, with 5 px of
				// right margin.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				params.setMargins(0, 0, 5, 0);
				mScreenSection.setLayoutParams(params);
			}
			
            // A missing extra leaves -1. The trade lookup below then decides whether such a number
            // gives a record.
            int order = -1;
			if (getIntent().hasExtra("order")) {
				order = getIntent().getIntExtra("order", -1);
			}
			
			mModel = Model.instance(this); 
			mModel.addHandler(this.toString(), mHandlerModel);
			
			mTradeRecord = mModel.getTradesBox().getTrade(order);

			// With no record there is nothing to edit, so the caller gets RESULT_CANCELED.
			if (mTradeRecord == null) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				// mTickData is a snapshot taken once here. The SL and TP pickers use it later,
				// while updateTextViews fetches a fresh tick each time.
				mTickData = mModel.getSymbolsBox().getPrice(mTradeRecord.symbol);
				mSymbolInfo = mModel.getSymbolsBox().getSymbol(mTradeRecord.symbol);
				mTradeSession = mModel.getTradesBox().getTradeSession();
				
				// Falls back to 5 decimal places when no symbol info is found. The same fallback
				// is repeated wherever prices are formatted.
				final int digits = mSymbolInfo == null ? 5 : mSymbolInfo.digits;
				
				// get views
				
				mTextView_Order = (TextView) findViewById(R.id.textView_Order);
				mTextView_Symbol = (TextView) findViewById(R.id.textView_Symbol);
				mTextView_Info = (TextView) findViewById(R.id.textView_Info);
				mTextView_Time = (TextView) findViewById(R.id.textView_Time);
				mTextView_Market = (TextView) findViewById(R.id.textView_Market);
				mTextView_Profit = (TextView) findViewById(R.id.textView_Profit);
				
				mEditText_SL = (EditText) findViewById(R.id.editText_SL);
				mEditText_TP = (EditText) findViewById(R.id.editText_TP);
				mEditText_Price = (EditText) findViewById(R.id.editText_Price);
				mEditText_Vol = (EditText) findViewById(R.id.editText_Vol);
				
				mButton_Update = (Button) findViewById(R.id.button_Update);
				mButton_CloseDelete = (Button) findViewById(R.id.button_CloseDelete);
				
				imgShowVol = (ImageView) findViewById(R.id.imgOpenVol);
				
				// fill textViews and editTexts
				
				mTextView_Order.setText("#" + mTradeRecord.order);
				mTextView_Symbol.setText(mTradeRecord.symbol);
				mTextView_Info.setText(Strings.get(R.string.OrderSymbolAndVolume,
						Strings.getTradeCmd(mTradeRecord), mTradeRecord.volume));
				mEditText_Vol.setText(String.format("%1$s", mTradeRecord.volume));
				
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				mTextView_Time.setText(dateFormat.format(mTradeRecord.open_time));
				
				updateTextViews();
				
				// The SL, TP and Price fields are made non-focusable further down, so their values
				// are changed through the picker opened by their click listeners.
				mEditText_SL.setInputType(InputType.TYPE_CLASS_NUMBER);
				
				mEditText_SL.setText(FormatUtil.formatNumber(mTradeRecord.sl, digits, false));
				mEditText_TP.setText(FormatUtil.formatNumber(mTradeRecord.tp, digits, false));
				mEditText_Price.setText(FormatUtil.formatNumber(mTradeRecord.open_price, digits, false));
				
				// market orders (cmd 0 and 1) keep their open price
				if (mTradeRecord.cmd < 2)
					mEditText_Price.setEnabled(false);
				
				// Market orders are closed and pending orders are deleted; the label matches what
				// mButton_OnClickListener will send.
				String buttonText = Strings.get(
					mTradeRecord.cmd < 2 ? R.string.Button_Close : R.string.Button_Delete);
				mButton_CloseDelete.setText(buttonText);
				
				// Pending orders get a different button background from market orders.
				if (mTradeRecord.cmd > 1) {
					mButton_CloseDelete.setBackgroundResource(R.drawable.trade_sell_btn);
				}
				
				// add event handlers
				
				mButton_Update.setOnClickListener(mButton_OnClickListener);
				mButton_CloseDelete.setOnClickListener(mButton_OnClickListener);
				
				// Gives initial focus to the Close/Delete button rather than to the editable
				// volume field.
				mButton_CloseDelete.requestFocus();
				
				// With focus turned off, a tap on these fields fires their click listeners and
				// opens PickerActivity instead of the keyboard.
				mEditText_SL.setFocusable(false);
				mEditText_TP.setFocusable(false);
				mEditText_Price.setFocusable(false);
				mEditText_SL.setOnClickListener(onSLClickListener);
				mEditText_TP.setOnClickListener(onTPClickListener);
				mEditText_Price.setOnClickListener(onPriceClickListener);
				imgShowVol.setOnClickListener(onVolClickListener);
				
				// Done on the volume keyboard clamps the value. The text watcher disables Update
				// while the volume differs from the trade's.
				mEditText_Vol.setOnEditorActionListener(onVolFinishEditing);
				mEditText_Vol.addTextChangedListener(onVolTextChanged);
				
				// A tradeMode of zero or less makes the screen read-only. Price stays editable
				// only for a tradable pending order, which covers the market-order case set above.
				imgShowVol.setEnabled(mSymbolInfo.tradeMode > 0);
				mEditText_Vol.setEnabled(mSymbolInfo.tradeMode > 0);
				mEditText_SL.setEnabled(mSymbolInfo.tradeMode > 0);
				mEditText_TP.setEnabled(mSymbolInfo.tradeMode > 0);
				mEditText_Price.setEnabled(mTradeRecord.cmd > 1 && mSymbolInfo.tradeMode > 0);
				mButton_CloseDelete.setEnabled(mSymbolInfo.tradeMode > 0);
				mButton_Update.setEnabled(mSymbolInfo.tradeMode > 0);
				
				// updateTextViews writes profit only for cmd 0 and 1, so this dash stays for
				// pending orders across price updates.
				if (mTradeRecord.cmd > 1) {
					mTextView_Profit.setText("-");
				}
			}
		} catch (Exception ex) {
			// Reached from any failure in onCreate above.
			Intent myIntent = new Intent(EditOrderActivity.this, MainActivity.class); 
			startActivity(myIntent);
			finish();
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// The picker returns the field name it was given ("SL", "TP" or "Price") plus the chosen
		// text. Any other name is ignored, and the request code is not checked.
		if (resultCode == RESULT_OK) {
			String field = data.getStringExtra("returnField");
			String value = data.getStringExtra("returnValue");
			if (field.compareTo("SL") == 0)
				mEditText_SL.setText(value);
			else if (field.compareTo("TP") == 0)
				mEditText_TP.setText(value);
			else if (field.compareTo("Price") == 0)
				mEditText_Price.setText(value);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Closes the volume popup if one was opened, so it does not outlive the window.
		if(mQuickAction != null)
			mQuickAction.dismiss();
		// Uses the same key as addHandler in onCreate, so model messages stop reaching this
		// activity once it is gone.
		mModel.removeHandler(this.toString());
		// Finishes any PickerActivity still running under request code 7.
		finishActivity(7);
		super.onDestroy();
	}
	
	/**
	 * Called once from onCreate and again on each CMD_P message from the model.
	 */
	private void updateTextViews() {
		final int digits = mSymbolInfo == null ? 5 : mSymbolInfo.digits;
		
		// Even cmd values show the bid and odd ones show the ask: cmd 0 shows bid, cmd 1 ask, cmd
		// 2 bid and so on. Without a tick, the record's close_price is shown instead.
		TickData td = mModel.getSymbolsBox().getPrice(mTradeRecord.symbol);
		String market;
		if (td == null) {
			market = FormatUtil.formatNumber(mTradeRecord.close_price, digits, false);
		} else {
			market = (mTradeRecord.cmd % 2 == 0) ? td.bid : td.ask;
		}
		
		mTextView_Market.setText(market);
		
		if(mTradeRecord.cmd <= 1) {
			final String profit;
			// Profit has 2 decimals, or none when the model's currency is JPY. For example, 12.5
			// shows with two decimals in USD and with none in JPY.
			if(!mModel.getSymbolsBox().getCurrency().equalsIgnoreCase("JPY"))
				profit = FormatUtil.formatNumber(mTradeRecord.profit, 2, true);
			else
				profit = FormatUtil.formatNumber(mTradeRecord.profit, 0, true);
			mTextView_Profit.setText(profit);
			
			final int profitColor;
			if(mModel.isPointsView())
				profitColor = COLOR_PROFIT_POINTS;
			else
				profitColor = mTradeRecord.profit < 0.0 ? COLOR_PROFIT_DOWN : COLOR_PROFIT_UP;
			mTextView_Profit.setTextColor(profitColor);
		}
	}
	
	/**
	 * Validates a non-price field, so zero is allowed and only empty, non-numeric or negative text
	 * fails.
	 */
	private boolean validateEditText(EditText editText) {
		return validateEditText(editText, false);
	}
	
	/**
	 * Each failure shows InvalidValue and moves focus to the field. Zero fails only when
	 * isPriceField is set. Empty text uses DorvovikToast and the other cases use a plain Toast.
	 * For example, "0" passes for SL but fails for Price, and "-1" fails for both.
	 */
	private boolean validateEditText(EditText editText, boolean isPriceField) {
		boolean isValid = true;
		
		if (editText.getText().toString().equals("")) {
			DorvovikToast.showToast(this, Strings.get(R.string.InvalidValue));
			editText.requestFocus();
			isValid = false;
		} else {
			try {
				double v = Double.parseDouble(editText.getText().toString());
				if (v == 0.0 && isPriceField) {
					Toast.makeText(this, Strings.get(R.string.InvalidValue), Toast.LENGTH_SHORT).show();
					editText.requestFocus();
					isValid = false;
				} else if (v < 0.0) {
					Toast.makeText(this, Strings.get(R.string.InvalidValue), Toast.LENGTH_SHORT).show();
					editText.requestFocus();
					isValid = false;
				}
				
			} catch (NumberFormatException e) {
				Toast.makeText(this, Strings.get(R.string.InvalidValue), Toast.LENGTH_SHORT).show();
				editText.requestFocus();
				isValid = false;
			}
		}
		
		return isValid;
	}
	
	/**
	 * On an Enter key-down, non-numeric TP text is replaced with the record's TP. It returns false
	 * so the key event goes on to normal handling.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// capture carriage return on tpVal
		if(event.getAction() == KeyEvent.ACTION_DOWN &&
				keyCode == KeyEvent.KEYCODE_ENTER) {
			try {
				Double.valueOf(mEditText_TP.getText().toString()).doubleValue();
	        }
	        catch (Exception e)  {
	        	mEditText_TP.setText(FormatUtil.formatNumber(mTradeRecord.tp,
	        			mSymbolInfo == null ? 5 : mSymbolInfo.digits, false));
	        }
		}
		
		return false;
	}
	
	/**
	 * Created as a field, so it is bound to the thread that builds the activity. It also runs the
	 * requote countdown through its own post and remove calls.
	 */
	private Handler mHandlerModel = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each raw Message is wrapped in a ModelMessage to read its type and payload. Types
			// not listed here are ignored.
			ModelMessage modelMessage = new ModelMessage(msg);
			
			switch (modelMessage.getType()) {
			case ModelMessage.CMD_P:
				updateTextViews();
				break;
				
			// Shows the error, then closes the progress dialog 100 ms later. This assumes a trade
			// was sent from this screen, which is what created mProgressDialog.
			case ModelMessage.TRADE_ERROR:
				mMessageDialog = new MessageDialog(EditOrderActivity.this);
				mMessageDialog.setTitle(Strings.get(R.string.ErrorWindowTitle));
				mMessageDialog.setMessage(modelMessage.getError());
				mMessageDialog.show();

				new Handler().postDelayed(mCancelProgressRunnable, 100);
				break;

			// Live status text from the trade session goes into the open progress dialog.
			case ModelMessage.TRADE_STATUS:
				mProgressDialog.setMessage(modelMessage.getTradeMessage());
				break;

			// A requote gives the user 5 seconds to accept. The title shows the seconds left, and
			// mRepriceTimerRunnable lowers it once a second.
			case ModelMessage.TRADE_REPRICE:
				mRepriceTimerValue = 5;
				
				mYesNoDialog = new YesNoDialog(EditOrderActivity.this);
				mYesNoDialog.setTitle(Strings.get(R.string.RepriceWindowTitle,
						mRepriceTimerValue));
				mYesNoDialog.setMessage(modelMessage.getTradeMessage());
				mYesNoDialog
						.setOnClickListener(mYesNoDialog_OnClickListener);
				mYesNoDialog.show();

				// one countdown at a time: a requote soon after the last one restarts it
				removeCallbacks(mRepriceTimerRunnable);
				postDelayed(mRepriceTimerRunnable, 1000);
				new Handler().postDelayed(mCancelProgressRunnable, 100);
				break;

			// The result dialog is shown first. Cancelling it finishes the activity, so the user
			// returns to the caller after reading the outcome.
			case ModelMessage.TRADE_DONE:
				mMessageDialog = new MessageDialog(EditOrderActivity.this);
				mMessageDialog.setTitle(Strings.get(R.string.ResultWindowTitle));
				mMessageDialog.setMessage(modelMessage.getTradeMessage());
				mMessageDialog.show();
				mMessageDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});

				new Handler().postDelayed(mCancelProgressRunnable, 100);
				break;

			// On a command timeout the screen closes without showing any dialog.
			case ModelMessage.CMD_TIMEOUT:
				finish();
				break;
			}
		}
	};
	/**
	 * Carries out update, close, delete and cancel requests; taken from the trades box in
	 * onCreate.
	 */
	private TradeSession mTradeSession;
	
	private Model mModel;
	private SymbolInfo mSymbolInfo;
	
	private TradeRecord mTradeRecord;
	private TickData mTickData;

	private MessageDialog mMessageDialog;
	private TradeProgressDialog mProgressDialog;
	private QuickAction mQuickAction;
	
	private YesNoDialog mYesNoDialog;
	/**
	 * Seconds left on the requote dialog, reset to 5 for each TRADE_REPRICE.
	 */
	private int mRepriceTimerValue;
	private Button mButton_Update;
	private Button mButton_CloseDelete;

	/**
	 * Button 0 accepts the requote and sends the close again with the volume field's value, or -1
	 * when the text does not parse. Any other button just dismisses the dialog.
	 */
	private DialogInterface.OnClickListener mYesNoDialog_OnClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == 0) {
				
				double vol = -1;
				try {
					vol = Double.valueOf(mEditText_Vol.getText().toString()).doubleValue();
		        } catch (Exception e) {
		        }
				
				mTradeSession.doTrade(mTradeRecord, mSymbolInfo, TradeSession.CMD_TRADE_CLOSE, vol); 

				mProgressDialog = new TradeProgressDialog(
						EditOrderActivity.this);
				mProgressDialog.setTitle(Strings.get(R.string.OrderWindowTitle));
				mProgressDialog.setMessage(Strings.get(R.string.SendingOrder));
				mProgressDialog
						.setOnClickListener(mProgressDialog_OnClickListener);
				mProgressDialog.show();

				// The yes/no dialog is cancelled 100 ms later, after the new progress dialog is
				// showing.
				new Handler().postDelayed(mCancelYesNoRunnable, 100);
			} else {
				mYesNoDialog.cancel();
			}
		}
	};
	
	/**
	 * Update always sends the record's own volume, so it is disabled while the field holds a
	 * different number. For example, record 1.00 and field "0.50" disable it, and "1" enables it
	 * again. Text that does not parse leaves the button as it was.
	 */
	private TextWatcher onVolTextChanged = new TextWatcher()
	{
		@Override     
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override     
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override     
		public void afterTextChanged(Editable s) 
		{
			try 
			{
				if(Double.valueOf(s.toString()).doubleValue() != mTradeRecord.volume)
					mButton_Update.setEnabled(false);
				else
					mButton_Update.setEnabled(true);
			}
			catch (Exception ex) { return; }
		}
	};
	
	/**
	 * On Done, the typed volume is clamped by ValidateVolume, or reset to the record's volume if
	 * it is not a number, and the keyboard is hidden. It returns true for every action, so other
	 * editor actions are consumed too.
	 */
	TextView.OnEditorActionListener onVolFinishEditing = new TextView.OnEditorActionListener() 
	{        
		@Override        
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) 
		{        	
			if(actionId == EditorInfo.IME_ACTION_DONE)
			{
				try
				{
		        	ValidateVolume(Double.valueOf(mEditText_Vol.getText().toString()).doubleValue());
		        }
		        catch (NumberFormatException e)
		        {
		        	mEditText_Vol.setText(String.format("%1$s", mTradeRecord.volume));
		        }
				
		        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(mEditText_Vol.getWindowToken(), 0);
		    }
			return true;
		}    
	};
	
	/**
	 * Opens the picker at the current SL. If SL is 0, it proposes a level one stops distance from
	 * the market instead. stopsLevel is in points, so with 5 digits and stopsLevel 30 the distance
	 * is 0.0003, and a buy (cmd 0) at 1.23450 gets 1.23420.
	 */
	private OnClickListener onSLClickListener = new OnClickListener() 
	{   
		@Override            
		public void onClick(View v) 
		{
			double val = 0;
			try {
				val = Double.parseDouble(mEditText_SL.getText().toString());
				if (val == 0) {
					// This bid is kept only when cmd is outside 0 to 5; every listed cmd
					// overwrites it below.
					val = Double.parseDouble(mTickData.bid);
					
					// This is the bid for cmd 0 and the ask for cmd 1, as set by updateTextViews.
					double market_price = Double.valueOf(mTextView_Market.getText().toString());
		        	double stopsLevel = mSymbolInfo.stopsLevel / Math.pow(10, mSymbolInfo.digits);
					if (mTradeRecord.cmd == 0)
						val = market_price - stopsLevel;
					else if (mTradeRecord.cmd == 1)
						val = market_price + stopsLevel;
					else if (mTradeRecord.cmd == 2)
						val = Double.valueOf(mTickData.ask) - stopsLevel;
					else if (mTradeRecord.cmd == 3)
						val = Double.valueOf(mTickData.bid) + stopsLevel;
					else if (mTradeRecord.cmd == 4)
						val = Double.valueOf(mTickData.ask) + stopsLevel;
					else if (mTradeRecord.cmd == 5)
						val = Double.valueOf(mTickData.bid) - stopsLevel;
				}
	        }
	        catch (Exception e) {
	        	// Covers text that does not parse and missing tick or symbol data: the picker then
	        	// starts at close_price.
	        	val = mTradeRecord.close_price;
	        }

			Intent myIntent = new Intent(EditOrderActivity.this, PickerActivity.class);
			myIntent.putExtra("symDigits", mSymbolInfo.digits);
			myIntent.putExtra("isExt", mSymbolInfo.isExt());
			myIntent.putExtra("field", "SL");
	 		myIntent.putExtra("value", val);
	 		// Request code 7 routes the answer to onActivityResult and lets onDestroy close the
	 		// picker.
	 		startActivityForResult(myIntent, 7);
		}
	};
	
	/**
	 * Same as the SL picker, but the default moves the other way for market orders. For example, a
	 * sell (cmd 1) at 1.23450 with a 0.0003 stops distance gets 1.23420.
	 */
	private OnClickListener onTPClickListener = new OnClickListener() 
	{   
		@Override            
		public void onClick(View v) 
		{
			double val = 0;
			try {
				val = Double.parseDouble(mEditText_TP.getText().toString());
				if (val == 0) {
					val = Double.parseDouble(mTickData.bid);

					double market_price = Double.valueOf(mTextView_Market.getText().toString());
		        	double stopsLevel = mSymbolInfo.stopsLevel / Math.pow(10, mSymbolInfo.digits);
					if (mTradeRecord.cmd == 0)
						val = market_price + stopsLevel;
					else if (mTradeRecord.cmd == 1)
						val = market_price - stopsLevel;
					else if (mTradeRecord.cmd == 2)
						val = Double.valueOf(mTickData.ask) + stopsLevel;
					else if (mTradeRecord.cmd == 3)
						val = Double.valueOf(mTickData.bid) - stopsLevel;
					else if (mTradeRecord.cmd == 4)
						val = Double.valueOf(mTickData.ask) + stopsLevel;
					else if (mTradeRecord.cmd == 5)
						val = Double.valueOf(mTickData.bid) - stopsLevel;
				}
	        }
	        catch (Exception e) {
	        	val = mTradeRecord.close_price;
	        }

			Intent myIntent = new Intent(EditOrderActivity.this, PickerActivity.class);
			myIntent.putExtra("symDigits", mSymbolInfo.digits);
			myIntent.putExtra("isExt", mSymbolInfo.isExt());
			myIntent.putExtra("field", "TP");
	 		myIntent.putExtra("value", val);
	 		startActivityForResult(myIntent, 7);
		}
	};
	
	/**
	 * A zero or unparsable price opens the picker at the order's open price. nonZeroValue is
	 * passed to the picker along with it.
	 */
	private OnClickListener onPriceClickListener = new OnClickListener() 
	{   
		@Override            
		public void onClick(View v) 
		{
			double val = 0;
			try {
				val = Double.parseDouble(mEditText_Price.getText().toString());
				if (val == 0) {
					val = mTradeRecord.open_price;
				}
	        }
	        catch (Exception e) {
	        	val = mTradeRecord.open_price;
	        }

			Intent myIntent = new Intent(EditOrderActivity.this, PickerActivity.class);
			myIntent.putExtra("symDigits", mSymbolInfo.digits);
			myIntent.putExtra("isExt", mSymbolInfo.isExt());
			myIntent.putExtra("field", "Price");
	 		myIntent.putExtra("value", val);
	 		myIntent.putExtra("nonZeroValue", true);
	 		startActivityForResult(myIntent, 7);
		}
	};

	/**
	 * Builds a new popup on each tap with four steps: down ten lots steps, down one, up one, up
	 * ten. Volumes are worked in hundredths, so 0.37 is 37. Each result goes through
	 * ValidateVolume and is written only if it passes; otherwise ValidateVolume has already
	 * clamped the field.
	 */
	private OnClickListener onVolClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			mQuickAction = new QuickAction(v);
	        
			// up button
			ActionItem turnUp = new ActionItem();
			turnUp.setTitle(Strings.get(R.string.Vol_Up));
			turnUp.setIcon(getResources().getDrawable(R.drawable.qa_vol_up_style));
			turnUp.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						try {
			        		// first, we scale entire number
				        	long vol1 = Math.round(Double.valueOf(mEditText_Vol.getText().toString()).doubleValue() * 100);
				        	long step = Math.round(mSymbolInfo.lotStep * 100);
				        	// and check, which vol step is reached
				        	long delta = vol1 % step;
				        	// Moves to the next step boundary above. With step 0.10, 0.37 gives 37
				        	// + 10 - 7 = 40, which is 0.40. A value already on a boundary, such as
				        	// 0.30, goes to 0.40.
				        	Double vol = Math.round(vol1 + step - delta) / 100.0;
				        	
							if(ValidateVolume(vol))
								mEditText_Vol.setText(String.format("%.2f", vol).replace(',', '.'));
				        }
				        catch (Exception ex) {
				        	// set to min
				        	Double vol = mSymbolInfo.lotMin;
				        	vol = Math.round(vol * 100) / 100.0;
				        	mEditText_Vol.setText(vol.toString().replace(',', '.'));
				        }
					}
				});
			
			// down button
			ActionItem turnDown = new ActionItem();
			turnDown.setTitle(Strings.get(R.string.Vol_Down));
			turnDown.setIcon(getResources().getDrawable(R.drawable.qa_vol_down_style));
			turnDown.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						try {
							// first, we scale entire number
				        	long vol1 = Math.round(Double.valueOf(mEditText_Vol.getText().toString()).doubleValue() * 100);
				        	long step = Math.round(mSymbolInfo.lotStep * 100);
				        	// and check, which vol step is reached
				        	long delta = vol1 % step;
				        	// Moves to the previous step boundary below. With step 0.10, 0.37
				        	// gives 37 - 10 + 3 = 30, which is 0.30, and 0.30 gives 30 - 10 + 0 =
				        	// 20, which is 0.20.
				        	Double vol = Math.round(vol1 - step + (step - delta) % step) / 100.0;
				        	
							if(ValidateVolume(vol))
								mEditText_Vol.setText(String.format("%.2f", vol).replace(',', '.'));
				        }
				        catch (Exception ex) {
				        	// set to min
				        	Double vol = mSymbolInfo.lotMin;
				        	vol = Math.round(vol * 100) / 100.0;
				        	mEditText_Vol.setText(vol.toString().replace(',', '.'));
				        }
					}
				});
			
			// up10 button
			ActionItem turnUp10 = new ActionItem();
			turnUp10.setTitle(Strings.get(R.string.Vol_Up10));
			turnUp10.setIcon(getResources().getDrawable(R.drawable.qa_vol_up10_style));
			turnUp10.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						try {
							// first, we scale entire number
				        	long vol1 = Math.round(Double.valueOf(mEditText_Vol.getText().toString()).doubleValue() * 100);
				        	long step = Math.round(mSymbolInfo.lotStep * 100);
				        	// and check, which vol step is reached
				        	long delta = vol1 % step;
				        	// The same as up, but ten steps: 0.37 gives 37 + 100 - 7 = 130, which
				        	// is 1.30, before the cap at the trade's volume.
				        	Double vol = Math.round(vol1 + 10L * step - delta) / 100.0;
				        	
							if(ValidateVolume(vol))
								mEditText_Vol.setText(String.format("%.2f", vol).replace(',', '.'));
				        }
				        catch (Exception ex) {
				        	// set to min
				        	Double vol = mSymbolInfo.lotMin;
				        	vol = Math.round(vol * 100) / 100.0;
				        	mEditText_Vol.setText(vol.toString().replace(',', '.'));
				        }
					}
				});
			
			// down10 button
			ActionItem turnDown10 = new ActionItem();
			turnDown10.setTitle(Strings.get(R.string.Vol_Down10));
			turnDown10.setIcon(getResources().getDrawable(R.drawable.qa_vol_down10_style));
			turnDown10.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						try {
							// first, we scale entire number
				        	long vol1 = Math.round(Double.valueOf(mEditText_Vol.getText().toString()).doubleValue() * 100);
				        	long step = Math.round(mSymbolInfo.lotStep * 100);
				        	// and check, which vol step is reached
				        	long delta = vol1 % step;
				        	// Ten steps down: 0.37 gives 37 - 100 + 3 = -60. That is below lotMin,
				        	// so ValidateVolume resets the field.
				        	Double vol = Math.round(vol1 - 10L * step + (step - delta) % step) / 100.0;
				        	
							if(ValidateVolume(vol))
								mEditText_Vol.setText(String.format("%.2f", vol).replace(',', '.'));
				        }
				        catch (Exception ex) {
				        	// set to min
				        	Double vol = mSymbolInfo.lotMin;
				        	vol = Math.round(vol * 100) / 100.0;
				        	mEditText_Vol.setText(vol.toString().replace(',', '.'));
				        }
					}
				});
	        
	        mQuickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_CENTER);
	        // add action items into QuickAction
	        mQuickAction.addActionItem(turnDown10);
	        mQuickAction.addActionItem(turnDown);
	        mQuickAction.addActionItem(turnUp);
	        mQuickAction.addActionItem(turnUp10);
	        
	        mQuickAction.show();
		}
	};
	
	/**
	 * Limits a volume to between lotMin and the trade's own volume. Out-of-range values write the
	 * nearer limit into the field and return false. In-range values return true and leave the
	 * field unchanged. For example, with a record of 1.00 a value of 1.30 writes "1.00".
	 */
	private boolean ValidateVolume(double volume) {
		boolean result = true;
		
		if(volume > mTradeRecord.volume)
		{
			Double lotMax = mTradeRecord.volume;
			// DecimalFormat follows the locale too, hence the comma replacement.
			final DecimalFormat df = new DecimalFormat("#0.00");
			mEditText_Vol.setText(df.format(lotMax).replace(',', '.'));
			result = false;
		}
		else if(volume < mSymbolInfo.lotMin)
		{
			Double lotMin = mSymbolInfo.lotMin;
			mEditText_Vol.setText(lotMin.toString().replace(',', '.'));
			result = false;
		}
		
		return result;
	}
	
	/**
	 * The progress dialog stays open and shows Canceling until the model reports an outcome.
	 */
	private DialogInterface.OnClickListener mProgressDialog_OnClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			mTradeSession.cancelOrder();
			mProgressDialog.setMessage(Strings.get(R.string.Canceling));
		}
	};

	/**
	 * Gaining focus clears a zero value so the user can type over it. Losing focus restores the
	 * record's SL or TP when the text is not a number.
	 */
	private View.OnFocusChangeListener mEditText_OnFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v == mEditText_SL) {

				if (hasFocus) {
					try {
						if(Double.valueOf(mEditText_SL.getText().toString()).doubleValue() == 0.0)
							mEditText_SL.setText("");
					}
					catch (Exception e) {}
				} else {
					try {
						Double.valueOf(mEditText_SL.getText().toString()).doubleValue();
					} catch (Exception e) {
						mEditText_SL.setText(FormatUtil.formatNumber(mTradeRecord.sl,
								mSymbolInfo == null ? 5 : mSymbolInfo.digits, false));
					}
				}

			} else if (v == mEditText_TP) {
				if (hasFocus) {
					try {
						if(Double.valueOf(mEditText_TP.getText().toString()).doubleValue() == 0.0)
							mEditText_TP.setText("");
					}
					catch (Exception e) {}
				} else {
					try {
						Double.valueOf(mEditText_TP.getText().toString()).doubleValue();
					} catch (Exception e) {
						mEditText_TP.setText(FormatUtil.formatNumber(mTradeRecord.tp,
								mSymbolInfo == null ? 5 : mSymbolInfo.digits, false));
					}
					mEditText_Price.hasFocusable();
				}
			}
		}
	};

	private View.OnClickListener mButton_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mButton_Update) {
				// The checks run in order and stop at the first failing field, which keeps the
				// focus and the toast. The price field must also be non-zero.
				if (!validateEditText(mEditText_SL) || 
					!validateEditText(mEditText_TP) ||
					!validateEditText(mEditText_Price, true)) 
				{
					return;
				}
				
				// A fresh record is sent, holding only the order identity, the record's volume,
				// the new SL and TP, and storage 0.
				TradeRecord tr = new TradeRecord();
				tr.order = mTradeRecord.order;
				tr.cmd = mTradeRecord.cmd;
				tr.symbol = mTradeRecord.symbol;
				tr.volume = mTradeRecord.volume;
				tr.tp = Double.parseDouble(mEditText_TP.getText().toString());
				tr.sl = Double.parseDouble(mEditText_SL.getText().toString());
				tr.storage = 0;
				// A market order keeps its original open price; only a pending order takes the
				// typed price.
				tr.open_price = (mTradeRecord.cmd < 2) 
						? mTradeRecord.open_price : Double.parseDouble(mEditText_Price.getText().toString());
				
				mTradeSession.doTrade(tr, mSymbolInfo, TradeSession.CMD_TRADE_UPDATE); 

			} else {
				// close a market order, delete a pending one
				int cmd = mTradeRecord.cmd < 2 ? TradeSession.CMD_TRADE_CLOSE
						: TradeSession.CMD_TRADE_DELETE;

				// Volume is sent only when closing, and -1 is sent when the text does not parse.
				// Delete always sends -1.
				double vol = -1;
				if (cmd == TradeSession.CMD_TRADE_CLOSE) {
					try {
						vol = Double.valueOf(mEditText_Vol.getText().toString()).doubleValue();
			        } catch (Exception e) {
			        }
				}

				mTradeSession.doTrade(mTradeRecord, mSymbolInfo, cmd, vol);
			}

			// Runs for both update and close/delete once the request has been handed to the
			// session. A failed validation returns before reaching this.
			mProgressDialog = new TradeProgressDialog(EditOrderActivity.this);
			mProgressDialog.setTitle(Strings.get(R.string.OrderWindowTitle));
			mProgressDialog.setMessage(Strings.get(R.string.SendingOrder));
			mProgressDialog
					.setOnClickListener(mProgressDialog_OnClickListener);
			mProgressDialog.show();
		}
	};

	/**
	 * Posted 100 ms after the next dialog is shown, so the screen is not left without a dialog in
	 * between.
	 */
	private Runnable mCancelProgressRunnable = new Runnable() {

		@Override
		public void run() {
			mProgressDialog.cancel();
		}
	};

	private Runnable mCancelYesNoRunnable = new Runnable() {

		@Override
		public void run() {
			mYesNoDialog.cancel();
		}
	};

	/**
	 * Runs once a second while a requote is shown. Starting from 5, the title reads 4, 3, 2 and 1,
	 * and on the fifth run the dialog is cancelled. It reposts through mHandlerModel, the handler
	 * that TRADE_REPRICE clears, so a new requote replaces the running countdown instead of adding
	 * a second one.
	 */
	private Runnable mRepriceTimerRunnable = new Runnable() {

		@Override
		public void run() {
			mRepriceTimerValue--;

			if (mRepriceTimerValue > 0) {
				mYesNoDialog.setTitle(Strings.get(R.string.RepriceWindowTitle,
						mRepriceTimerValue));
				mHandlerModel.postDelayed(mRepriceTimerRunnable, 1000);
			} else {
				mYesNoDialog.cancel();
			}
		}
	};
}
