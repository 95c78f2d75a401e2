/*
 * Lets the user place a pending order for one symbol: it reads the symbol passed in by start,
 * looks up its SymbolInfo, current prices and trade session from the shared Model, and fills
 * volume, stop-loss, take-profit and price fields. Volume is snapped to the symbol's lot step and
 * limits, either as typed or through a quick-action popup of step buttons, while SL, TP and price
 * are chosen in PickerActivity and written back in onActivityResult. Pressing one of the four
 * order buttons validates the fields, builds a TradeRecord and hands it to the TradeSession.
 * Progress and results then arrive as ModelMessages on mHandlerModel, which is registered with the
 * Model in onCreate and removed in onDestroy.
 */
package com.dorvovik.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.dorvovik.ui.quickaction.ActionItem;
import com.dorvovik.ui.quickaction.QuickAction;
import com.dorvovik.ui.stuff.DorvovikToast;
import com.dorvovik.utils.FormatUtil;

public class PendingOrderActivity extends Activity {
	/**
	 * Launches this screen for one symbol; the "symbol" extra set here is the one onCreate reads
	 * to look up SymbolInfo.
	 */
	public static void start(Activity from, String symbol)
	{
		Intent intent = new Intent();
		intent.setClass(from, PendingOrderActivity.class);
		intent.putExtra("symbol", symbol);
		from.startActivity(intent);
	}
	private TextView mAppTitle, mScreenSection;
	/**
	 * Set from requestFeature in onCreate; both setTitle overloads write to the custom title views
	 * only when it is true, else they fall back to the window's own title.
	 */
	private boolean mCustomTitleSupported = false;
	private Model mModel;
	private TradeSession mTradeSession;
	private SymbolInfo mSymbolInfo;
	/**
	 * Fetched once in onCreate and used by the picker click listeners as the starting bid or ask
	 * when a field holds zero.
	 */
	private TickData mTickData;
	private TradeRecord mTradeRecord;
	private TextView mTextView_Symbol;
	private EditText mEditText_Vol, mEditText_SL, mEditText_TP, mEditText_Price;
	private Button mTradeButton_BuyLimit, mTradeButton_SellLimit, mTradeButton_BuyStop, mTradeButton_SellStop, mButton_Chart;
	private MessageDialog mMessageDialog;
	private TradeProgressDialog mProgressDialog;
	private ImageView imgShowVol;
	private QuickAction mQuickAction;
	/**
	 * Receives Model events for this screen; it is registered under this activity's toString() key
	 * and removed under the same key in onDestroy, so the key must not change between the two
	 * calls.
	 */
	private Handler mHandlerModel = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ModelMessage modelMessage = new ModelMessage(msg);
			switch(modelMessage.getType()) {
				// Only updates the text of a progress dialog that is already open; status messages
				// arriving before any order is sent are dropped.
				case ModelMessage.TRADE_STATUS:
					if(mProgressDialog != null) {
						mProgressDialog.setMessage(modelMessage.getTradeMessage());
					}
					break;
				// The result dialog's button runs onDoneClicked, which closes this screen; the
				// progress dialog is cancelled 100 ms after the result dialog is shown.
				case ModelMessage.TRADE_DONE:
					mMessageDialog = new MessageDialog(PendingOrderActivity.this);
					mMessageDialog.setTitle(Strings.get(R.string.ResultWindowTitle));
					mMessageDialog.setMessage(modelMessage.getTradeMessage());
					mMessageDialog.setButtonClickListener(onDoneClicked);
					mMessageDialog.show();	
					(new Handler()).postDelayed(mCancelProgressRunnable, 100);
					break;
				// Unlike TRADE_DONE, the error dialog has no listener that finishes the activity,
				// so the user stays on the form and can retry.
				case ModelMessage.TRADE_ERROR:
					mMessageDialog = new MessageDialog(PendingOrderActivity.this);
					mMessageDialog.setTitle(Strings.get(R.string.ErrorWindowTitle));
					mMessageDialog.setMessage(modelMessage.getError());
					mMessageDialog.show();		
					(new Handler()).postDelayed(mCancelProgressRunnable, 100);
					break;
				case ModelMessage.CMD_TIMEOUT:
					PendingOrderActivity.this.finish();
					break;
			}
		}
	};

	/**
	 * Snaps typed volume to the lot grid when the field loses focus, e.g. 0.27 with lot step 0.1
	 * becomes 0.2.
	 */
	private View.OnFocusChangeListener mEditText_Vol_OnFocusChangeListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if(!hasFocus) {
				correctVolume();
			}
		}
	};

	private View.OnClickListener mTradeButton_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// If correctVolume rewrote the field, the order is not sent; focus returns to the
			// volume field so the user sees the corrected value and presses again.
			if(correctVolume()) {
				mEditText_Vol.requestFocus();
			} else if(validateEditText(mEditText_Vol) && validateEditText(mEditText_SL) && validateEditText(mEditText_TP) && validateEditText(mEditText_Price,true)) {
				// The button pressed picks cmd: 2 for buy limit, 3 for sell limit, 4 for buy stop,
				// and 5 for anything else, which here is the sell-stop button.
				int cmd;
				if (v == mTradeButton_BuyLimit) {
					cmd = 2;
				} else if (v == mTradeButton_SellLimit) {
					cmd = 3;
				} else if (v == mTradeButton_BuyStop) {
					cmd = 4;
				} else {
					cmd = 5;
				}
				mTradeRecord = new TradeRecord();
				mTradeRecord.cmd = cmd;
				mTradeRecord.symbol = mSymbolInfo.symbol;
				// Volume is sent in hundredths of a lot, rounded, so 0.1 is sent as 10 and 1.25 as
				// 125.
				mTradeRecord.volume = Math.round(Double.parseDouble(mEditText_Vol.getText().toString()) * 100.0);
				mTradeRecord.tp = Double.parseDouble(mEditText_TP.getText().toString());
				mTradeRecord.sl = Double.parseDouble(mEditText_SL.getText().toString());
				mTradeRecord.storage = 0;
				mTradeRecord.open_price = Double.parseDouble(mEditText_Price.getText().toString());
				// The request is sent before the progress dialog exists, so a TRADE_STATUS that
				// arrives first finds mProgressDialog null or still pointing at an earlier dialog.
				mTradeSession.doTrade(mTradeRecord, mSymbolInfo, TradeSession.CMD_TRADE);
				mProgressDialog = new TradeProgressDialog(PendingOrderActivity.this);
				mProgressDialog.setTitle(Strings.get(R.string.OrderWindowTitle));
				mProgressDialog.setMessage(Strings.get(R.string.SendingOrder));
				mProgressDialog.setOnClickListener(mProgressDialog_OnClickListener);
				mProgressDialog.show();
			}
		}
	};

	private  View.OnClickListener mButton_Chart_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			OpenChart();
		}
	};
    /**
     * On the keyboard's Done action, unparseable price text is reset to a formatted zero (five
     * digits when no SymbolInfo is loaded) and the keyboard is hidden; it returns true for every
     * action, so no action falls through to the default handling.
     */
    TextView.OnEditorActionListener mEditText_Price_OnEditorActionListener = new TextView.OnEditorActionListener() {  
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {  
            if (actionId == EditorInfo.IME_ACTION_DONE) {  
                 try{
                Double.parseDouble(mEditText_Price.getText().toString());
                 }
                 catch(NumberFormatException exc)
                 {
                     mEditText_Price.setText(FormatUtil.formatNumber(0.0, mSymbolInfo == null? 5: mSymbolInfo.digits, false));
                 } 
                 InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                 imm.hideSoftInputFromWindow(mEditText_Price.getWindowToken(), 0);
          }  
            return true; 
        }  
    }; 
	/**
	 * One listener serves SL, TP and price: on gaining focus it shows the keyboard and clears a
	 * value equal to zero so typing starts empty; on losing focus it restores unparseable or empty
	 * text to a formatted zero in the symbol's digits.
	 */
	private View.OnFocusChangeListener mEditText_OnFocusChangeListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if(v == mEditText_SL) {				
				if(hasFocus) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(mEditText_SL, InputMethodManager.SHOW_IMPLICIT);
					try{
						double sl = Double.valueOf(mEditText_SL.getText().toString());
						if (sl == 0){
							mEditText_SL.setText("");
						} 
					}catch(Exception e){}
				}else{
					try{
						Double.valueOf(mEditText_SL.getText().toString());
					}catch(Exception e){
						mEditText_SL.setText(FormatUtil.formatNumber(0.0, mSymbolInfo == null? 5: mSymbolInfo.digits, false));
					}
				}
			} else if(v == mEditText_TP) {
				if(hasFocus) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(mEditText_TP, InputMethodManager.SHOW_IMPLICIT);
					try{
						double tp = Double.valueOf(mEditText_TP.getText().toString());
						if (tp == 0){
							mEditText_TP.setText("");
						} 
					}catch(Exception e){}
				} else {
					try{
						Double.valueOf(mEditText_TP.getText().toString());
					}catch(Exception e){
						mEditText_TP.setText(FormatUtil.formatNumber(0.0, mSymbolInfo == null? 5: mSymbolInfo.digits, false));
					}
				}
			} else if(v == mEditText_Price) {
				if(hasFocus) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(mEditText_Price, InputMethodManager.SHOW_IMPLICIT);
					try{
						double price = Double.valueOf(mEditText_Price.getText().toString());
						if (price == 0){
							mEditText_Price.setText("");
						} 
					}catch(Exception e){}
				} else {
					try{
						Double.valueOf(mEditText_Price.getText().toString());
					}catch(Exception e){
						mEditText_Price.setText(FormatUtil.formatNumber(0.0, mSymbolInfo == null? 5: mSymbolInfo.digits, false));
					}
				}
			}
		}
	};

	/**
	 * The dialog's button asks the session to cancel the pending request and only changes the
	 * text; the dialog stays open until a TRADE_DONE or TRADE_ERROR message closes it.
	 */
	private DialogInterface.OnClickListener mProgressDialog_OnClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			mTradeSession.cancelOrder();
			mProgressDialog.setMessage(Strings.get(R.string.Canceling));
		}
	};

	/**
	 * Posted with a 100 ms delay from the handler; the null check covers results that arrive when
	 * no progress dialog has been opened.
	 */
	private Runnable mCancelProgressRunnable = new Runnable()
	{

		public void run()
		{
			if(mProgressDialog != null) {
				mProgressDialog.cancel();
			}
		}
		
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup sends the user to MainActivity and finishes this screen
        // instead of showing a half-built form.
        try {
        	super.onCreate(savedInstanceState);
        	// Window features must be requested before setContentView, so this call has to come
        	// first.
        	mCustomTitleSupported = getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
        	setContentView(R.layout.screen_order_pending);
        	if ( mCustomTitleSupported )
        	  {
        	  getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        	  mAppTitle = (TextView) findViewById(R.id.app_name);
        	  mScreenSection = (TextView) findViewById(R.id.app_section_name);
        	  setTitle(Strings.get(R.string.AppName), Strings.get(R.string.ScreenTitle_PendingOrder));
        	  Button btnSearch = (Button) findViewById(R.id.btnSearch);
        	  btnSearch.setVisibility(View.GONE);
        	  // Pins the section label to the right edge and vertically centred in the custom
        	  // title bar, with a 5-pixel right margin.
        	  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
        	  RelativeLayout.LayoutParams.WRAP_CONTENT);
        	  params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	  params.addRule(RelativeLayout.CENTER_VERTICAL);
        	  params.setMargins(0,0,5,0); 
        	  mScreenSection.setLayoutParams(params);
        	  }
        	String symbol = getIntent().getStringExtra("symbol");
        	mModel = Model.instance(this);
        	mModel.addHandler(toString(), mHandlerModel);
        	mSymbolInfo = mModel.getSymbolsBox().getSymbol(symbol);
        	mTradeSession = mModel.getTradesBox().getTradeSession();
        	// Assumes mSymbolInfo is non-null; if it is null the exception is caught above and the
        	// screen redirects to MainActivity.
        	mTickData = mModel.getSymbolsBox().getPrice(mSymbolInfo.symbol);
        	mTextView_Symbol = (TextView)findViewById(R.id.textView_Symbol);
        	mEditText_Vol = (EditText)findViewById(R.id.editText_Vol);
        	mEditText_SL = (EditText)findViewById(R.id.editText_SL);  
        	mEditText_TP = (EditText)findViewById(R.id.editText_TP);
        	mEditText_Price = (EditText)findViewById(R.id.editText_Price);
        	mTradeButton_BuyLimit = (Button)findViewById(R.id.tradeButton_BuyLimit);
        	mTradeButton_SellLimit = (Button)findViewById(R.id.tradeButton_SellLimit);
        	mTradeButton_BuyStop = (Button)findViewById(R.id.tradeButton_BuyStop);
        	mTradeButton_SellStop = (Button)findViewById(R.id.tradeButton_SellStop);
        	mButton_Chart = (Button)findViewById(R.id.button_Chart);
        	imgShowVol  = (ImageView)findViewById(R.id.imgOpenVol);
        	mTextView_Symbol.setText(mSymbolInfo.desc);
        	// getValidVolume(0) yields the smallest allowed volume, because 0 falls below lotMin
        	// and is raised to the first step at or above it.
        	mEditText_Vol.setText(Double.toString(getValidVolume(0)));
        	mEditText_Vol.setOnFocusChangeListener(mEditText_Vol_OnFocusChangeListener);
        	mEditText_SL.setText(FormatUtil.formatNumber(0.0, mSymbolInfo.digits, false));
        	mEditText_TP.setText(FormatUtil.formatNumber(0.0, mSymbolInfo.digits, false));
        	mEditText_Price.setText(FormatUtil.formatNumber(0.0, mSymbolInfo.digits, false));
        	mTradeButton_BuyLimit.setOnClickListener(mTradeButton_OnClickListener);
        	mTradeButton_SellLimit.setOnClickListener(mTradeButton_OnClickListener);
        	mTradeButton_BuyStop.setOnClickListener(mTradeButton_OnClickListener);
        	mTradeButton_SellStop.setOnClickListener(mTradeButton_OnClickListener);
        	mButton_Chart.setOnClickListener(mButton_Chart_OnClickListener);
        	mEditText_SL.setOnFocusChangeListener(mEditText_OnFocusChangeListener);
        	mEditText_TP.setOnFocusChangeListener(mEditText_OnFocusChangeListener);
        	mEditText_Price.setOnFocusChangeListener(mEditText_OnFocusChangeListener);
        	mEditText_Price.setOnEditorActionListener(mEditText_Price_OnEditorActionListener);
        	imgShowVol.setOnClickListener(onVolClickListener);
        	// The volume quick-action icon needs tradeMode above zero, while every input field and
        	// order button below is enabled only when tradeMode is exactly 2.
        	imgShowVol.setEnabled(mSymbolInfo.tradeMode > 0);
        	// With these fields not focusable, a tap reaches the click listeners below, which open
        	// PickerActivity instead of the keyboard.
        	mEditText_SL.setFocusable(false);
        	mEditText_TP.setFocusable(false);
        	mEditText_Price.setFocusable(false);
        	mEditText_SL.setOnClickListener(onSLClickListener);
        	mEditText_TP.setOnClickListener(onTPClickListener);
        	mEditText_Price.setOnClickListener(onPriceClickListener);
        	mEditText_Vol.setEnabled(mSymbolInfo.tradeMode == 2);
        	mEditText_SL.setEnabled(mSymbolInfo.tradeMode == 2);
        	mEditText_TP.setEnabled(mSymbolInfo.tradeMode == 2);
        	mEditText_Price.setEnabled(mSymbolInfo.tradeMode == 2);
        	mTradeButton_BuyLimit.setEnabled(mSymbolInfo.tradeMode == 2);
        	mTradeButton_BuyStop.setEnabled(mSymbolInfo.tradeMode == 2);
        	mTradeButton_SellLimit.setEnabled(mSymbolInfo.tradeMode == 2);
        	mTradeButton_SellStop.setEnabled(mSymbolInfo.tradeMode == 2);
        	 setMenuBackground();
        }
        catch(Exception exc) {
        	Intent myIntent = new Intent(this, MainActivity.class);
            this.startActivity(myIntent);
            finish();
        }

    }
    @Override
    protected void onDestroy() {
    	// Dismisses any open volume popup so it does not stay attached to a window that is going
    	// away.
    	if(mQuickAction != null)
    	{
    	   mQuickAction.dismiss();	
    	}
    	mModel.removeHandler(toString());
    	// Closes any child still running under request code 7, which the picker and the chart both
    	// use.
    	finishActivity(7);
    	super.onDestroy();
    }
    
	/**
	 * Puts app name and section into the custom title when it is supported; otherwise joins them
	 * as "title - section" in the standard title.
	 */
	public void setTitle(String title, String section)
    {
    if ( mCustomTitleSupported )
    {
    	mAppTitle.setText(title);
    	mScreenSection.setText(section);
    }
    else
    {
    super.setTitle(title + " - "+section);
    }
    }
    
    @Override
    public void setTitle(CharSequence title)
    {
    // Clears the section label so an older section name does not remain next to the new title.
    if ( mCustomTitleSupported )
    {
    	mAppTitle.setText(title);
    	mScreenSection.setText("");
    }
    else
    {
    super.setTitle( title);
    }
    }
    
    private boolean validateEditText(EditText editText) {
    	return validateEditText(editText,false);
    }
    
    /**
     * Rejects empty text, unparseable text and negatives for every field, and zero only when
     * isPriceField is true, so SL and TP may be zero while price may not; each failure shows a
     * toast and moves focus to the field.
     */
    private boolean validateEditText(EditText editText,boolean isPriceField) {
        if (editText.getText().toString().equals("")) {
        	DorvovikToast.showToast(this, Strings.get(R.string.InvalidValue));
            editText.requestFocus();
            return false;
        } else {
            try {
                double v = Double.parseDouble(editText.getText().toString());
                if(v == 0  && isPriceField) {
                	Toast.makeText(this, Strings.get(R.string.InvalidValue), Toast.LENGTH_SHORT).show();
                	editText.requestFocus();
                	return false;
                }
                if (v < 0) {
                	Toast.makeText(this, Strings.get(R.string.InvalidValue), Toast.LENGTH_SHORT).show();
                	editText.requestFocus();
                	return false;
                } else {
                	return true;
                }
            } catch (NumberFormatException ex) {
            	Toast.makeText(this, Strings.get(R.string.InvalidValue), Toast.LENGTH_SHORT).show();
            	editText.requestFocus();
                return false;
            }
        }
    }
    
    /**
     * Returns true only when the field held a number and it was rewritten to a valid volume;
     * unparseable text returns false and is left for validateEditText to reject.
     */
    private boolean correctVolume() {
        boolean changed = false;
        double volume;
        try {
        	volume = Double.parseDouble(mEditText_Vol.getText().toString());
        } catch(NumberFormatException ex) {
        	return changed;
        }
        double validVolume = getValidVolume(volume);
    	// Exact comparison is meant: any difference, even a rounding one, rewrites the field with
    	// the snapped value.
    	if(validVolume != volume) {
    		mEditText_Vol.setText(Double.toString(validVolume));
            changed = true;
    	}
        return changed;
    }
    
    /**
     * Rounds down to a whole lot step, then clamps to lotMax and lotMin on the step grid, then
     * rounds to two decimals; with step 0.1, min 0.1 and max 5: 0.27 gives 0.2, 7 gives 5.0 and 0
     * gives 0.1.
     */
    private double getValidVolume(double volume) {
        final double eps = 1e-6;
    	// The small epsilon keeps values like 0.3 / 0.1, which in floating point falls just below
    	// 3, from truncating to 2.
    	int k = (int)(volume / mSymbolInfo.lotStep + eps);
    	double tmp = k * mSymbolInfo.lotStep;
        if(tmp > mSymbolInfo.lotMax) {
        	tmp = (int)(mSymbolInfo.lotMax / mSymbolInfo.lotStep + eps) * mSymbolInfo.lotStep;
        }
        if(tmp < mSymbolInfo.lotMin) {
        	// Subtracting epsilon before adding one step picks the first grid point at or above
        	// lotMin, so a lotMin that is an exact multiple of the step maps to itself.
        	tmp = ((int)(mSymbolInfo.lotMin / mSymbolInfo.lotStep - eps) + 1) * mSymbolInfo.lotStep;
        }
        return Math.round(tmp * 100) / 100.0;
    }
    
    /**
     * Results from PickerActivity carry returnField and returnValue, and the value is written to
     * the matching field; a result without returnField is checked for action "instant", which
     * leaves this screen through SwitchToInstant.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(resultCode == RESULT_OK){
    	String field = data.getStringExtra("returnField");
    	String value = data.getStringExtra("returnValue");    	 
    	if (field != null)
    	{
    	if (field.compareTo("SL") == 0)
    	{
    		mEditText_SL.setText(value);
    	} else if (field.compareTo("TP") == 0)
    	{
    		mEditText_TP.setText(value);
    	} else if (field.compareTo("Price") == 0)
    	{
    		mEditText_Price.setText(value);
    	}
    	
    	} else
    	{
    		String action = data.getStringExtra("action"); 
    		if (action.compareTo("instant") == 0)
    		{
    			SwitchToInstant();
    		}
    	}
    	
    } 
    }
    
    /**
     * Builds a fresh popup on each tap with four volume steps, ordered down ten steps, down one,
     * up one, up ten; every step works in hundredths of a lot to avoid floating-point drift.
     */
    private View.OnClickListener onVolClickListener = 
   			new View.OnClickListener() {
   			 public void onClick(View v) {   				
   				mQuickAction = new QuickAction(v);
   				     ActionItem volUp = new ActionItem();
   				     volUp.setTitle(Strings.get(R.string.Vol_Up));
   				     volUp.setIcon(getResources().getDrawable(R.drawable.qa_vol_up_style));
   				     volUp.setOnClickListener(new View.OnClickListener()
   				     {

						public void onClick(View v) {	
				              	try {
				              		// Rounds up to the next lot-step multiple: with lot step 0.1,
				              		// 0.27 becomes 27, mod is 7 and the result is 30, i.e. 0.30,
				              		// while an aligned 0.30 moves to 0.40.
				              		long vol = Math.round(Double.valueOf(mEditText_Vol.getText().toString()) *100);
	        	               		long lotStep = Math.round(mSymbolInfo.lotStep * 100);
										long mod = (vol % lotStep);
										Double incVol = ((double)Math.round((vol + lotStep - mod)))/100;
				                    	if(ValidateVolume(incVol)) {
				                    		// String.format follows the device locale, so a
				                    		// decimal comma is turned into a dot to keep the text
				                    		// parseable by Double.parseDouble.
				                    		mEditText_Vol.setText(String.format("%.2f", incVol).replace(',', '.'));
				                    	}} catch (Exception e){
											// Any failure, such as unparseable text in the field,
											// resets the volume to lotMin rounded to two decimals.
											mEditText_Vol.setText(Double.toString((double)Math.round(mSymbolInfo.lotMin * 100)/100));	
				                    	}
	                    					
						}
   				    	 
   				     });
   				
				     ActionItem volDown = new ActionItem();
				     volDown.setTitle(Strings.get(R.string.Vol_Down));
				     volDown.setIcon(getResources().getDrawable(R.drawable.qa_vol_down_style));
				     volDown.setOnClickListener(new View.OnClickListener()
				     {
							public void onClick(View v) {
								try{
									long vol = Math.round(Double.valueOf(mEditText_Vol.getText().toString()) *100);
									long lotStep = Math.round(mSymbolInfo.lotStep * 100);
									long mod = (vol % lotStep);
									// Rounds down to the previous lot-step multiple: 0.27 gives 27
									// - 10 + 3 = 20, i.e. 0.20, and an aligned 0.30 gives 30 - 10
									// + 0 = 20, since (lotStep - 0) % lotStep is zero.
									Double decVol = ((double)Math.round((vol - lotStep + (lotStep - mod) % lotStep)))/100;	 	                    								
	                    			if(ValidateVolume(decVol)) {
	                    				mEditText_Vol.setText(String.format("%.2f", decVol).replace(',', '.'));
	                    			}
	                    		}catch (Exception e){
	                    			mEditText_Vol.setText(Double.toString((double)Math.round(mSymbolInfo.lotMin * 100)/100));	
								}
							}
	   				    	 
	   				     });
				     
				     ActionItem volUp10 = new ActionItem();
				     volUp10.setTitle(Strings.get(R.string.Vol_Up10));
				     volUp10.setIcon(getResources().getDrawable(R.drawable.qa_vol_up10_style));
				     volUp10.setOnClickListener(new View.OnClickListener()
				     {

							public void onClick(View v) {	
								
				              	try{ 
				              		long vol = Math.round(Double.valueOf(mEditText_Vol.getText().toString()) *100);
				              		long lotStep = Math.round(mSymbolInfo.lotStep * 100);
									long mod = (vol % lotStep);
									// Same alignment as the single step but ten steps up: 0.27
									// with step 0.1 becomes 27 + 100 - 7 = 120, i.e. 1.20.
									Double incVol = ((double)Math.round((vol + 10*lotStep - mod)))/100;
			                    	if(ValidateVolume(incVol)) {
			                    		mEditText_Vol.setText(String.format("%.2f", incVol).replace(',', '.'));
			                    	}} catch (Exception e){
										mEditText_Vol.setText(Double.toString((double)Math.round(mSymbolInfo.lotMin * 100)/100));	
			                    	}
			                    				
							}
	   				    	 
	   				     });
					     ActionItem volDown10 = new ActionItem();
					     volDown10.setTitle(Strings.get(R.string.Vol_Down10));
					     volDown10.setIcon(getResources().getDrawable(R.drawable.qa_vol_down10_style));
					     volDown10.setOnClickListener(new View.OnClickListener()
					     {

								public void onClick(View v) {
									try{
										long vol = Math.round(Double.valueOf(mEditText_Vol.getText().toString()) *100);
										long lotStep = Math.round(mSymbolInfo.lotStep * 100);
										long mod = (vol % lotStep);
										// Ten steps down from the aligned value: 1.27 with step
										// 0.1 becomes 127 - 100 + 3 = 30, i.e. 0.30; a result
										// below lotMin is clamped by ValidateVolume.
										Double decVol = ((double)Math.round((vol - 10*lotStep + (lotStep - mod) % lotStep)))/100;
		                    			if(ValidateVolume(decVol)) {
		                    				mEditText_Vol.setText(String.format("%.2f", decVol).replace(',', '.'));
		                    			}}
				                    	 catch (Exception e){
											mEditText_Vol.setText(Double.toString((double)Math.round(mSymbolInfo.lotMin * 100)/100));	
				                    	}
		                				
								}
		   				    	 
		   				     });
					     

   				    	 mQuickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_CENTER);
   				    	 mQuickAction.addActionItem(volDown10);
   				    	 mQuickAction.addActionItem(volDown);
   				    	 mQuickAction.addActionItem(volUp);
   				    	 mQuickAction.addActionItem(volUp10);
   				    	 mQuickAction.show();
   			}
   			};
   			
   	        /**
   	         * Opens the picker seeded with the current SL, or with the bid when SL is zero or
   	         * unparseable; when no tick data is loaded the fallback is 0.
   	         */
   	        private View.OnClickListener onSLClickListener = new View.OnClickListener() {
   	            public void onClick(View v) {
   					double val;
   					
   					try {
   						val = Double.parseDouble(mEditText_SL.getText().toString());
   						if(val == 0) {
   							val = Double.parseDouble(mTickData.bid);
   						}
   					} catch(Exception e) {
   						val = mTickData == null ? 0 : Double.parseDouble(mTickData.bid);
   					}						
   					Intent myIntent = new Intent(PendingOrderActivity.this, PickerActivity.class);
   					myIntent.putExtra("symDigits", mSymbolInfo.digits);   		
   					myIntent.putExtra("isExt", mSymbolInfo.isExt());
   					myIntent.putExtra("field", "SL");   		
   					myIntent.putExtra("value", val);            	
   					startActivityForResult(myIntent, 7); 
   	            }
   	        };
   	     
   	       /**
   	        * Seeds the picker for the entry price the same way as SL, using the bid as the
   	        * fallback.
   	        */
   	       private View.OnClickListener onPriceClickListener = new View.OnClickListener() {
  	            public void onClick(View v) {
  					double val;
  					
  					try {
  						val = Double.parseDouble(mEditText_Price.getText().toString());
  						if(val == 0) {
  							val = Double.parseDouble(mTickData.bid);
  						}
  					} catch(Exception e) {
  						val = mTickData == null ? 0 : Double.parseDouble(mTickData.bid);
  					}						
  					Intent myIntent = new Intent(PendingOrderActivity.this, PickerActivity.class);
  					myIntent.putExtra("symDigits", mSymbolInfo.digits);   		
  					myIntent.putExtra("isExt", mSymbolInfo.isExt());
  					myIntent.putExtra("field", "Price");   		
  					myIntent.putExtra("value", val);            	
  					startActivityForResult(myIntent, 7); 
  	            }
  	        };   	   
   	        
			
   	         
   	        /**
   	         * TP falls back to the ask rather than the bid when its current value is zero or
   	         * unparseable.
   	         */
   	        private View.OnClickListener onTPClickListener = new View.OnClickListener() {
   	            public void onClick(View v) {
   					double val;
   					
   					try {
   						val = Double.parseDouble(mEditText_TP.getText().toString());
   						if(val == 0) {
   							val = Double.parseDouble(mTickData.ask);   							
   						}
   					} catch(Exception e) {
   						val = mTickData == null ? 0 : Double.parseDouble(mTickData.ask);
   					}						
   					Intent myIntent = new Intent(PendingOrderActivity.this, PickerActivity.class);
   					myIntent.putExtra("symDigits", mSymbolInfo.digits);   		
   					myIntent.putExtra("isExt", mSymbolInfo.isExt());
   					myIntent.putExtra("field", "TP");   		
   					myIntent.putExtra("value", val);            	
   					startActivityForResult(myIntent, 7); 
   	            }
   	        };
   	        
   	     /**
   	      * Out-of-range volumes are not rejected silently: the field is set to the violated limit
   	      * itself, and false tells the caller not to write its own value over it.
   	      */
   	     private boolean ValidateVolume(double vol){
				if((vol)> mSymbolInfo.lotMax){
				mEditText_Vol.setText(Double.toString(mSymbolInfo.lotMax));
				return false;
				}
				else if(vol < mSymbolInfo.lotMin)
				{
				mEditText_Vol.setText(Double.toString(mSymbolInfo.lotMin));	
				return false;}
				else {
				return true;}		  		   
	     }

	    
		 @Override
		 public boolean onCreateOptionsMenu(Menu menu) {
		 super.onCreateOptionsMenu(menu);
		 // The item carries an intent whose "action" extra onOptionsItemSelected reads back; when
		 // execMode is 2 only its icon and title change, the action stays "instant".
		 MenuItem item = menu.add(R.string.Switch_to_instant);
		 Intent myIntent = new Intent();
				myIntent.putExtra("action", "instant");				
				item.setIntent(myIntent);
		 if (mSymbolInfo.execMode == 2)
		    {item.setIcon(R.drawable.quick_actions_market_order);
		 	item.setTitle(R.string.Switch_to_market);}
		 else {
			  item.setIcon(R.drawable.quick_actions_instant_order);}
		
		 return true;
		 } 		 
		 
		 @Override
		 public boolean onOptionsItemSelected(MenuItem item) {
		 if(!item.hasSubMenu()){  	 
		    {
		    	 // Items without a submenu are assumed to carry an intent with an "action" extra,
		    	 // as the single item built in onCreateOptionsMenu does.
		    	 if (item.getIntent().getStringExtra("action").compareTo("instant") == 0)
		    		 {
		    		 SwitchToInstant();}
		    	}
		   return true;
		 } else
		 return true;	
		 }
		 
		 /**
		  * Returns RESULT_OK with action "instant" to the starting activity and closes this one.
		  */
		 private void SwitchToInstant(){
			Intent intent = new Intent();
			intent.putExtra("action", "instant");
	    	setResult(RESULT_OK, intent);
	    	finish(); 		 
		 }
		 
		 /**
		  * Uses request code 7 like the pickers, so onDestroy's finishActivity(7) also closes an
		  * open chart.
		  */
		 private void OpenChart(){
			 	Intent myIntent = new Intent(this, ChartActivity.class);
		    	myIntent.putExtra("symbol", mSymbolInfo.symbol);
		    	startActivityForResult(myIntent, 7);
		 }
		 
		 /**
		  * Replaces the background of icon-menu items by intercepting their inflation by class
		  * name; LayoutInflater accepts only one factory, so this runs once per inflater, and
		  * returning null lets every other view inflate normally.
		  */
		 protected void setMenuBackground(){
			           getLayoutInflater().setFactory( new LayoutInflater.Factory() {
		 
			            public View onCreateView(String name, Context context,AttributeSet attrs){
			            	 if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView" ) ){
			                    try { 
			                        LayoutInflater f = getLayoutInflater();
			                        final View view = f.createView( name, null, attrs );
			                        // The background is set in a posted Runnable, so it is applied
			                        // after this inflation call has returned the view.
			                        new Handler().post( new Runnable() {
		 
			                        public void run() {
			                            view.setBackgroundResource( R.drawable.menu_bg );
			                         }
			                        } );
			                        return view;
			                       }
			                    catch ( InflateException e ) {}
			                    catch ( ClassNotFoundException e ) {}
			                    }
			                    return null;
			                }
			            } );
			        }	
	/**
	 * Closes the result dialog and then this screen, so a finished order returns the user to the
	 * previous activity.
	 */
	private View.OnClickListener onDoneClicked = new View.OnClickListener() {		
		   		    public void onClick(View v) {
		   		    	mMessageDialog.dismiss();
		   		    	PendingOrderActivity.this.finish();
		   		    }
	};
}
