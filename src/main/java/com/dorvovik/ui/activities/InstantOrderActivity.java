/*
 * Shows a one-symbol order screen where the user sets volume, stop loss and take profit, then buys
 * at the ask or sells at the bid. onCreate reads the symbol from the launch intent, looks up its
 * info, price and trade session in the shared Model, and registers mHandlerModel under this
 * activity's toString() key. Model messages drive the rest: price ticks refresh the buttons, trade
 * status and results swap progress, error, result and requote dialogs, and a timeout closes the
 * screen. SL and TP values come back from PickerActivity through onActivityResult, and switching
 * to a pending order is reported to the caller as an OK result.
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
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
import com.dorvovik.ui.stuff.TradeButton;
import com.dorvovik.ui.stuff.DorvovikToast;
import com.dorvovik.utils.FormatUtil;

public class InstantOrderActivity extends Activity {

  /**
   * Static launcher: the symbol is passed as the "symbol" extra, which onCreate reads back to find
   * its info and price.
   */
  public static void  start(Activity from,String symbol)
  {
    Intent intent=new Intent();
    intent.setClass(from, InstantOrderActivity.class);
    intent.putExtra("symbol",symbol);

    from.startActivity(intent);
  }

  private Model mModel;
  private boolean mCustomTitleSupported = false;
  private SymbolInfo mSymbolInfo;
  private TickData mTickData;
  private TradeSession mTradeSession;
  private TradeRecord mTradeRecord;
  private TradeProgressDialog mProgressDialog;
  private MessageDialog mMessageDialog;
  private YesNoDialog mYesNoDialog;
  /**
   * Seconds left to accept a requote; set to 5 per requote and counted down by
   * mRepriceTimerRunnable.
   */
  private int mRepriceTimerValue;
  private QuickAction mQuickAction;

  private TextView mAppTitle;
  private TextView mScreenSection;

  private TextView mTextView_Symbol;
  private EditText mEditText_Vol;
  private EditText mEditText_SL;
  private EditText mEditText_TP;
  private TradeButton mTradeButton_Sell;
  private TradeButton mTradeButton_Buy;
  private Button mButton_Chart;
  private ImageView imgShowVol;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
  // Any exception during setup sends the user to MainActivity and closes this screen instead of
  // showing a half-built form.
  try {
    super.onCreate(savedInstanceState);
    // The custom title must be requested before setContentView; its result decides whether both
    // setTitle overloads write to the custom views or fall back to the window title.
    mCustomTitleSupported = getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);

    setContentView(R.layout.screen_order_instant);

    if ( mCustomTitleSupported ) {
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        mAppTitle = (TextView) findViewById(R.id.app_name);
        mScreenSection = (TextView) findViewById(R.id.app_section_name);
        Button btnSearch=(Button)findViewById(R.id.btnSearch);
        btnSearch.setVisibility(View.GONE);
        // With the search button hidden, the section label is pinned to the right edge and centred
        // vertically, 5 px from the edge.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.setMargins(0, 0, 5, 0);
        mScreenSection.setLayoutParams(params);
    }

    final String symbol = getIntent().getStringExtra("symbol");

    mModel = Model.instance(this);
    // The key must match the one passed to removeHandler in onDestroy, so both use toString().
    mModel.addHandler(toString(), mHandlerModel);
    mSymbolInfo = mModel.getSymbolsBox().getSymbol(symbol);
    mTickData = mModel.getSymbolsBox().getPrice(symbol);
    mTradeSession = mModel.getTradesBox().getTradeSession();

    mTextView_Symbol = (TextView)findViewById(R.id.textView_Symbol);
    mEditText_Vol = (EditText)findViewById(R.id.editText_Vol);
    mEditText_SL = (EditText)findViewById(R.id.editText_SL);
    mEditText_TP = (EditText)findViewById(R.id.editText_TP);
    mTradeButton_Sell = (TradeButton)findViewById(R.id.tradeButton_Sell);
    mTradeButton_Buy = (TradeButton)findViewById(R.id.tradeButton_Buy);
    mButton_Chart = (Button)findViewById(R.id.button_Chart);
    imgShowVol = (ImageView)findViewById(R.id.imgOpenVol);


    // An execMode of 2 titles the screen as a market order and disables the SL and TP fields
    // below; any other value is titled as an instant order.
    String section = mSymbolInfo.execMode == 2 ?
        Strings.get(R.string.ScreenTitle_MarketOrder) :
        Strings.get(R.string.ScreenTitle_InstantOrder);

    setTitle(Strings.get(R.string.AppName), section);

    mTextView_Symbol.setText(mSymbolInfo.desc);
    // getValidVolume(0) falls below lotMin, so the field starts at lotMin rounded up to a whole
    // lotStep, e.g. 0.1 when lotMin and lotStep are both 0.1.
    mEditText_Vol.setText("" + getValidVolume(0));
    mEditText_Vol.setOnFocusChangeListener(mEditText_Vol_OnFocusChangeListener);
    mEditText_SL.setText(FormatUtil.formatNumber(0, mSymbolInfo.digits, false));
    mEditText_TP.setText(FormatUtil.formatNumber(0, mSymbolInfo.digits, false));
    if (mSymbolInfo.execMode == 2)
    {
      mEditText_SL.setEnabled(false);
      mEditText_TP.setEnabled(false);
    }

    mTradeButton_Sell.setSymbol(mSymbolInfo.digits, mSymbolInfo.isExt());
    mTradeButton_Buy.setSymbol(mSymbolInfo.digits, mSymbolInfo.isExt());
    mTradeButton_Sell.setOnClickListener(mTradeButton_OnClickListener);
    mTradeButton_Buy.setOnClickListener(mTradeButton_OnClickListener);
    // Sets the prices before the captions; with no tick yet both buttons show 0.
    updateTradeButtons();
    mTradeButton_Sell.setCaption(Strings.get(R.string.Button_SELL));
    mTradeButton_Buy.setCaption(Strings.get(R.string.Button_BUY));

    mButton_Chart.setOnClickListener(mButton_Chart_OnClickListener);
    mEditText_SL.setOnFocusChangeListener(mEditText_OnFocusChangeListener);
    mEditText_TP.setOnFocusChangeListener(mEditText_OnFocusChangeListener);
    mEditText_TP.setOnEditorActionListener(mEditText_TP_OnEditorActionListener);

    imgShowVol.setOnClickListener(onVolClickListener);
    // SL and TP cannot take focus, so a tap reaches the click listeners that open PickerActivity
    // rather than the keyboard.
    mEditText_SL.setFocusable(false);
    mEditText_TP.setFocusable(false);
    mEditText_SL.setOnClickListener(onSLClickListener);
    mEditText_TP.setOnClickListener(onTPClickListener);

    // This block runs last, so the final enabled state of both trade buttons, the three fields and
    // the volume icon depends on whether tradeMode is 2.
    mTradeButton_Buy.setEnabled(mSymbolInfo.tradeMode == 2);
    mTradeButton_Sell.setEnabled(mSymbolInfo.tradeMode == 2);
    mEditText_SL.setEnabled(mSymbolInfo.tradeMode == 2);
    mEditText_TP.setEnabled(mSymbolInfo.tradeMode == 2);
    mEditText_Vol.setEnabled(mSymbolInfo.tradeMode == 2);
    imgShowVol.setEnabled(mSymbolInfo.tradeMode == 2);

    setMenuBackground();
  }
  catch (Exception ex)
  {
    Intent myIntent = new Intent(this, MainActivity.class);
    startActivity(myIntent);
    finish();
  }
  }

  @Override
  protected void onDestroy() {
    if ( mQuickAction != null ) mQuickAction.dismiss();
    // Unregisters the model handler and closes any picker or chart this screen started with
    // request code 7.
    mModel.removeHandler(toString());
    finishActivity(7);
    super.onDestroy();
  }

  @Override
  public void setTitle(CharSequence title) {
    if ( mCustomTitleSupported ) {
      mAppTitle.setText(title);
      mScreenSection.setText("");
    } else
      super.setTitle(title);
  }

  /**
   * Without a custom title bar, title and section are joined as "title - section" in the standard
   * window title.
   */
  public void setTitle(String title, String section) {
    if ( mCustomTitleSupported ) {
      mAppTitle.setText(title);
      mScreenSection.setText(section);
    } else
      super.setTitle(title + " - " + section);
  }

  /**
   * Runs on the UI thread for every model message; each trade result both shows its own dialog and
   * closes the progress dialog 100 ms later.
   */
  private Handler mHandlerModel = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      final ModelMessage modelMessage = new ModelMessage(msg);

      switch ( modelMessage.getType() ) {
        case ModelMessage.CMD_TIMEOUT:
          finish();
          break;

        case ModelMessage.CMD_P:
          // Rereads the latest tick for this symbol, which the trade buttons display and the next
          // order uses as its open price.
          mTickData = mModel.getSymbolsBox().getPrice(mSymbolInfo.symbol);
          updateTradeButtons();
          break;

        case ModelMessage.TRADE_STATUS:
          // A status can arrive when no order was sent from here, so the progress dialog is only
          // updated if it exists.
          if ( mProgressDialog != null )
            mProgressDialog.setMessage(modelMessage.getTradeMessage());
          break;

        case ModelMessage.TRADE_ERROR:
          mMessageDialog = new MessageDialog(InstantOrderActivity.this);
          mMessageDialog.setTitle(Strings.get(R.string.ErrorWindowTitle));
          mMessageDialog.setMessage(modelMessage.getError());
          mMessageDialog.setButtonClickListener(new OnClickListener() {
            public void onClick(View v) {
              mMessageDialog.dismiss();
            }
          });
          mMessageDialog.show();
          new Handler().postDelayed(mCancelProgressRunnable, 100);
          break;

        case ModelMessage.TRADE_DONE:
          mMessageDialog = new MessageDialog(InstantOrderActivity.this);
          mMessageDialog.setTitle(Strings.get(R.string.ResultWindowTitle));
          mMessageDialog.setMessage(modelMessage.getTradeMessage());
          mMessageDialog.show();
          // Closing the result dialog also closes this screen through onDoneClicked, while an
          // error dialog only dismisses itself.
          mMessageDialog.setButtonClickListener(onDoneClicked);
          new Handler().postDelayed(mCancelProgressRunnable, 100);
          break;

        case ModelMessage.TRADE_REPRICE:
          // A requote gives the user 5 seconds: the title shows the remaining count and
          // mRepriceTimerRunnable ticks it down once a second.
          mRepriceTimerValue = 5;
          mYesNoDialog = new YesNoDialog(InstantOrderActivity.this);
          mYesNoDialog.setTitle(
              Strings.get(R.string.RepriceWindowTitle, mRepriceTimerValue));
          mYesNoDialog.setMessage(modelMessage.getTradeMessage());
          mYesNoDialog.setOnClickListener(mYesNoDialog_OnClickListener);
          mYesNoDialog.show();
          // one countdown at a time: a requote soon after the last one restarts it
          removeCallbacks(mRepriceTimerRunnable);
          postDelayed(mRepriceTimerRunnable, 1000);
          new Handler().postDelayed(mCancelProgressRunnable, 100);
          break;
      }
    }
  };

  private OnFocusChangeListener mEditText_Vol_OnFocusChangeListener =
          new OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
          // Snaps the volume to a valid lot when the user leaves the field.
          if ( ! hasFocus )
            correctVolume();
        }
  };
 
 /**
  * Closing the trade result also finishes the activity, returning to the previous screen.
  */
 private OnClickListener onDoneClicked = new OnClickListener(){
  
   public void onClick(View v) {
   mMessageDialog.dismiss();
   finish();
 }  
};
 
 
  private OnClickListener mTradeButton_OnClickListener =
      new OnClickListener() {

    public void onClick(View v) {
      // If the volume had to be corrected, the order is not sent; the corrected value is shown and
      // the user must press again. An unparsable volume is not corrected here and is rejected by
      // validateEditText below.
      if ( correctVolume() ) {
        mEditText_Vol.requestFocus();
      } else if ( mTickData != null && // no price yet, nothing to trade at
                  validateEditText(mEditText_Vol) &&
                  validateEditText(mEditText_SL) &&
                  validateEditText(mEditText_TP) ) {
        // Both trade buttons share this listener, so the clicked view picks the side: cmd 0 for
        // buy, 1 for sell.
        boolean isBuy = v == mTradeButton_Buy;
        mTradeRecord = new TradeRecord();
        mTradeRecord.cmd = isBuy ? 0 : 1;
        mTradeRecord.symbol = mSymbolInfo.symbol;
        // Volume is sent in hundredths of a lot, e.g. 0.37 becomes 37.
        mTradeRecord.volume = Math.round(
            Double.parseDouble(mEditText_Vol.getText().toString()) * 100);
        mTradeRecord.tp = Double.parseDouble(mEditText_TP.getText().toString());
        mTradeRecord.sl = Double.parseDouble(mEditText_SL.getText().toString());
        mTradeRecord.storage = 0;
        // A buy opens at the ask and a sell at the bid, both taken from the last tick received.
        mTradeRecord.open_price = Double.parseDouble(
            isBuy ? mTickData.ask : mTickData.bid);
        
        // The order goes out before the progress dialog is built; replies are handled as TRADE_*
        // messages in mHandlerModel.
        mTradeSession.doTrade(mTradeRecord, mSymbolInfo, TradeSession.CMD_TRADE);

        mProgressDialog = new TradeProgressDialog(InstantOrderActivity.this);
        mProgressDialog.setTitle(Strings.get(R.string.OrderWindowTitle));
        mProgressDialog.setMessage(Strings.get(R.string.SendingOrder));
        mProgressDialog.setOnClickListener(mProgressDialog_OnClickListener);
        mProgressDialog.show();
      }
    }
  };

  private OnClickListener mButton_Chart_OnClickListener =
      new OnClickListener() {

    public void onClick(View v) {
      OpenChart();
    }
  };

  private DialogInterface.OnClickListener mProgressDialog_OnClickListener =
      new DialogInterface.OnClickListener() {
    // Asks the session to cancel but leaves the dialog open; it closes when a trade result message
    // arrives.
    public void onClick(DialogInterface dialog, int which) {
      mTradeSession.cancelOrder();
      mProgressDialog.setMessage(Strings.get(R.string.Canceling));
    }
  };

  private DialogInterface.OnClickListener mYesNoDialog_OnClickListener =
      new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      // Button 0 accepts the requote by resending the stored mTradeRecord, shows a fresh progress
      // dialog and closes the requote dialog 100 ms later; any other button just cancels it.
      if (which == 0) {
        mTradeSession.doTrade(mTradeRecord, mSymbolInfo, TradeSession.CMD_TRADE);
        mProgressDialog = new TradeProgressDialog(InstantOrderActivity.this);
        mProgressDialog.setTitle(Strings.get(R.string.OrderWindowTitle));
        mProgressDialog.setMessage(Strings.get(R.string.SendingOrder));
        mProgressDialog.setOnClickListener(mProgressDialog_OnClickListener);
        mProgressDialog.show();
        new Handler().postDelayed(mCancelYesNoRunnable, 100);
      } else
          mYesNoDialog.cancel();
    }
  };

  /**
   * Accepts any number of zero or more; an empty field shows the app's own toast, a negative or
   * unparsable one a standard toast, and in each case focus moves to the bad field and false is
   * returned.
   */
  private boolean validateEditText(EditText editText) {
    if ( editText.getText().toString().equals("") ) {
      DorvovikToast.showToast(this,Strings.get(R.string.InvalidValue));
      editText.requestFocus();
      return false;
    } else
      try {
        if (Double.parseDouble(editText.getText().toString()) < 0) {
          Toast.makeText(this, Strings.get(R.string.InvalidValue),
              Toast.LENGTH_SHORT).show();
          editText.requestFocus();
          return false;
        }
      } catch (NumberFormatException error) {
        Toast.makeText(this, Strings.get(R.string.InvalidValue),
            Toast.LENGTH_SHORT).show();
        editText.requestFocus();
        return false;
      }
    return true;
  }

  /**
   * Returns true only when the field held a number that getValidVolume changed, after writing the
   * new value back; unparsable text returns false without touching the field.
   */
  private boolean correctVolume() {
    double volume;
    try {
      volume = Double.parseDouble(mEditText_Vol.getText().toString());
    } catch (NumberFormatException e) {
      return false;
    }
    double validVolume = getValidVolume(volume);

    if (validVolume != volume) {
      mEditText_Vol.setText("" + validVolume);
      return true;
    } else
          return false;
  }

 /**
  * Rounds down to a whole lotStep, caps at the largest step not above lotMax, lifts to the
  * smallest step not below lotMin, then rounds to 2 decimals. With step 0.1, min 0.1 and max 5:
  * 7.37 gives 73 steps, 7.3, capped to 5.0; 0.05 gives 0 steps, then (int)(1 - eps) + 1 = 1 step,
  * 0.1. The eps stops values such as 0.3 / 0.1 from truncating one step short.
  */
 private double getValidVolume(double volume) {
    final double eps = 0.000001;

    int k = (int)(volume / mSymbolInfo.lotStep + eps);
    double tmp = k * mSymbolInfo.lotStep;
    if (tmp > mSymbolInfo.lotMax)
      tmp = ((int)(mSymbolInfo.lotMax / mSymbolInfo.lotStep + eps))
              * mSymbolInfo.lotStep;
    if (tmp < mSymbolInfo.lotMin)
      tmp = (((int)(mSymbolInfo.lotMin / mSymbolInfo.lotStep - eps))+1)
               * mSymbolInfo.lotStep;

    return Math.round(tmp * 100) / 100.0;
  }

  /**
   * Clamps to lotMin or lotMax by rewriting the field and returns false, so the caller skips
   * writing its own value; a value in range returns true and leaves the field alone.
   */
  private boolean ValidateVolume(double volume) {
    if ( volume > mSymbolInfo.lotMax ) {
      mEditText_Vol.setText( Double.toString(mSymbolInfo.lotMax) );
      return false;
    } else if ( volume < mSymbolInfo.lotMin ) {
      mEditText_Vol.setText( Double.toString(mSymbolInfo.lotMin));
      return false;
    }
    return true;
  }

  private void updateTradeButtons() {
    if ( mTickData == null ) {
      mTradeButton_Sell.setPrice(0);
      mTradeButton_Buy.setPrice(0);
    } else {
      mTradeButton_Sell.setPrice(Double.parseDouble(mTickData.bid));
      mTradeButton_Buy.setPrice(Double.parseDouble(mTickData.ask));
    }
  }

  /**
   * Used after each trade result; the null check covers results that arrive when no progress
   * dialog was opened.
   */
  private final Runnable mCancelProgressRunnable = new Runnable() {
    public void run() {
      if ( mProgressDialog != null )
        mProgressDialog.cancel();
    }
    };
 
    private final Runnable mCancelYesNoRunnable = new Runnable() {
    public void run() {
      mYesNoDialog.cancel();
    }
  };

  /**
   * Each tick lowers the count and redraws the title, reposting itself on mHandlerModel, the same
   * handler that removes pending ticks on a new requote. Starting at 5, the title shows 4, 3, 2, 1
   * and the dialog is cancelled about 5 seconds after the requote.
   */
  private final Runnable mRepriceTimerRunnable = new Runnable() {
    public void run() {
      mRepriceTimerValue--;
      if ( mRepriceTimerValue > 0 ) {
        mYesNoDialog.setTitle(
          Strings.get(R.string.RepriceWindowTitle, mRepriceTimerValue));
        mHandlerModel.postDelayed(mRepriceTimerRunnable, 1000);
      } else
        mYesNoDialog.cancel();
    }
  };

  /**
   * Builds a fresh popup on each tap with four steppers; all work in hundredths of a lot so the
   * modulo stays exact, and any failure, such as an unparsable field or a step that rounds to 0
   * and makes the remainder throw, resets the field to lotMin.
   */
  private View.OnClickListener onVolClickListener = new View.OnClickListener() {
    public void onClick(View v) {

      mQuickAction = new QuickAction(v);

      ActionItem volUp = new ActionItem();
      volUp.setTitle(Strings.get(R.string.Vol_Up));
      volUp.setIcon(getResources().getDrawable(R.drawable.qa_vol_up_style));
      volUp.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          try {
            // Moves up to the next step multiple: with step 0.1, 0.37 gives 37 + 10 - 7 = 40, so
            // 0.40; an aligned 0.40 goes to 0.50.
            long vol1 = Math.round(Double.valueOf(mEditText_Vol.getText().toString()) * 100);
            long step = Math.round(mSymbolInfo.lotStep * 100);             
            long mod = vol1 %step;
            Double vol=(double)Math.round(vol1 + step -mod);
            vol /=100;
            if (ValidateVolume(vol)) {
              // The formatter may use a comma as decimal separator in some locales, so it is
              // replaced with a dot for parseDouble.
              mEditText_Vol.setText(String.format("%.2f",vol).replace(',','.'));
            }
          } catch (Exception e) {
              mEditText_Vol.setText(Double.toString(Math.round(mSymbolInfo.lotMin*100)/100.));
          }
        }
      });

      ActionItem volDown = new ActionItem();
      volDown.setTitle(Strings.get(R.string.Vol_Down));
      volDown.setIcon(getResources().getDrawable(R.drawable.qa_vol_down_style));
      volDown.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          try {
            long vol1 = Math.round(Double.valueOf(mEditText_Vol.getText().toString()) * 100);
            long step = Math.round(mSymbolInfo.lotStep * 100);
            long mod = vol1 % step;

            // Moves down to the previous step multiple: with step 0.1, 0.37 gives 37 - 10 + (10 -
            // 7) % 10 = 30, so 0.30; an aligned 0.40 has remainder 0 and gives 0.30.
            Double vol=(double)Math.round(vol1 - step + (step - mod) % step);
            vol /= 100;


            if (ValidateVolume(vol)) {
              mEditText_Vol.setText(String.format("%.2f",vol).replace(',','.'));
            }
          } catch (Exception e) {
            mEditText_Vol.setText(Double.toString(Math.round(mSymbolInfo.lotMin*100)/100.));
          }
        }
      });

      ActionItem volUp10 = new ActionItem();
      volUp10.setTitle(Strings.get(R.string.Vol_Up10));
      volUp10.setIcon(getResources().getDrawable(R.drawable.qa_vol_up10_style));
      volUp10.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          try {
            long vol1 = Math.round(Double.valueOf(mEditText_Vol.getText().toString()) * 100);
            long step = Math.round(mSymbolInfo.lotStep * 100);
            long mod = vol1 % step;

            // Ten steps up from the next aligned value below: 0.37 with step 0.1 gives 37 + 100 -
            // 7 = 130, so 1.30.
            Double vol=(double)Math.round(vol1 + 10*step - mod);
            vol/=100.0;


            if (ValidateVolume(vol)) {
              mEditText_Vol.setText(String.format("%.2f",vol).replace(',','.'));
            }
          } catch (Exception e) {
            mEditText_Vol.setText(Double.toString(Math.round(mSymbolInfo.lotMin*100)/100.));
          }
        }
      });

      ActionItem volDown10 = new ActionItem();
      volDown10.setTitle(Strings.get(R.string.Vol_Down10));
      volDown10.setIcon(getResources().getDrawable(R.drawable.qa_vol_down10_style));
      volDown10.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          try {
            long vol1 = Math.round(Double.valueOf(mEditText_Vol.getText().toString()) * 100);
            long step = Math.round(mSymbolInfo.lotStep * 100);
            long mod = vol1 % step;
            // Ten steps down using the same alignment as volDown: 0.37 with step 0.1 gives 37 -
            // 100 + 3 = -60, which ValidateVolume raises to lotMin.
            Double vol=(double)Math.round( vol1 - 10*step + (step - mod) % step);
            vol/=100;


            if (ValidateVolume(vol)) {
              mEditText_Vol.setText(String.format("%.2f",vol).replace(',','.'));
            }
          } catch (Exception e) {
            mEditText_Vol.setText(Double.toString(Math.round(mSymbolInfo.lotMin*100)/100.));
          }
        }
      });

      // Items are added in order from the largest decrease to the largest increase.
      mQuickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_CENTER);
      mQuickAction.addActionItem(volDown10);
      mQuickAction.addActionItem(volDown);
      mQuickAction.addActionItem(volUp);
      mQuickAction.addActionItem(volUp10);
      mQuickAction.show();
    }
  };

  private View.OnClickListener onSLClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      double val;
      try {
        // A zero SL starts the picker at the current bid; if no tick has arrived, the null access
        // is caught and the picker starts at 0.
        val = Double.parseDouble(mEditText_SL.getText().toString());
        if (val==0) val = Double.parseDouble(mTickData.bid);
      } catch (Exception e) {
        val = mTickData == null ? 0 : Double.parseDouble(mTickData.bid);
      }

      Intent myIntent = new Intent(InstantOrderActivity.this,
          PickerActivity.class);
      myIntent.putExtra("symDigits", mSymbolInfo.digits);
      myIntent.putExtra("isExt",mSymbolInfo.isExt());
      myIntent.putExtra("field", "SL");
      myIntent.putExtra("value", val);
      // Request code 7 is shared by both pickers and the chart; onActivityResult tells them apart
      // by the extras returned, not by the code.
      startActivityForResult(myIntent, 7);
    }
  };

  private View.OnClickListener onTPClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      double val;
      try {
        val = Double.parseDouble(mEditText_TP.getText().toString());
        // As for SL, but a zero TP starts the picker at the ask.
        if (val==0) val = Double.parseDouble(mTickData.ask);
      } catch (Exception e) {
        val = mTickData == null ? 0 : Double.parseDouble(mTickData.ask);
      }

      Intent myIntent = new Intent(InstantOrderActivity.this,
          PickerActivity.class);
      myIntent.putExtra("symDigits", mSymbolInfo.digits);
      myIntent.putExtra("isExt",mSymbolInfo.isExt());
      myIntent.putExtra("field", "TP");
      myIntent.putExtra("value", val);
      startActivityForResult(myIntent, 7);
    }
  };

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A picker result carries returnField naming SL or TP plus the text to place there; a result
    // without a field is checked for action "pending" instead.
    if (resultCode == Activity.RESULT_OK) {
      String field = data.getStringExtra("returnField");
      String value = data.getStringExtra("returnValue");

      if (field != null) {
        if (field.compareTo("SL") == 0) {
          mEditText_SL.setText(value);
        } else if (field.compareTo("TP") == 0) {
          mEditText_TP.setText(value);
        }
      } else {
        String action = data.getStringExtra("action");
        if (action.compareTo("pending") == 0) {
          SwitchToPending();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // The item carries its action as an intent extra, read back in onOptionsItemSelected.
    MenuItem item = menu.add(R.string.Switch_to_pending);
    Intent myIntent = new Intent();
    myIntent.putExtra("action", "pending");
    item.setIntent(myIntent);
    item.setIcon(R.drawable.quick_actions_pending_order);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (!item.hasSubMenu()) {
      String action = item.getIntent().getStringExtra("action");
      if (action.compareTo("pending") == 0) {
        SwitchToPending();
      }
    }
    return true;
  }

  /**
   * Hands the choice back to the caller as an OK result with action "pending" and closes this
   * screen.
   */
  private void SwitchToPending() {
    Intent intent = new Intent();
    intent.putExtra("action", "pending");
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  private void OpenChart() {
    Intent myIntent = new Intent(this,ChartActivity.class);
    myIntent.putExtra("symbol", mSymbolInfo.symbol);
    // Started for a result so the chart screen can also send back a "pending" action through
    // onActivityResult.
    this.startActivityForResult(myIntent, 7);
  }



  TextView.OnEditorActionListener mEditText_TP_OnEditorActionListener = new TextView.OnEditorActionListener() {
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // On Done, a non-numeric TP is reset to a formatted zero, using 5 digits if symbol info is
        // missing, and the keyboard is hidden; every action is reported as handled.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
        String value = mEditText_TP.getText().toString();
        try {
          Double.parseDouble(value);
        } catch (NumberFormatException e)  {
          mEditText_TP.setText(FormatUtil.formatNumber(
              0, (mSymbolInfo == null) ? 5 : mSymbolInfo.digits, false));
        }

        InputMethodManager imm =
            (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText_TP.getWindowToken(), 0);
      }
      return true;
    }
  };

  private OnFocusChangeListener mEditText_OnFocusChangeListener =
      new OnFocusChangeListener() {

    // On focus a zero value is cleared so typing starts fresh; on losing focus any non-numeric
    // text, including an empty field, is reset to a zero formatted with the symbol's digits.
    public void onFocusChange(View v, boolean hasFocus) {
      if (v == mEditText_SL) {
        if (hasFocus) {
          try {
            Double currValue = Double.valueOf(mEditText_SL.getText().toString());
            if (currValue==0) mEditText_SL.setText("");
          } catch (Exception e) {
          }
        }
        else {
          try {
            Double.valueOf(mEditText_SL.getText().toString());
          } catch (Exception e) {
            mEditText_SL.setText(FormatUtil.formatNumber(
                0, (mSymbolInfo == null) ? 5 : mSymbolInfo.digits, false));
          }
        }
      }
      else if (v == mEditText_TP) {
        if (hasFocus) {
          try {
            Double currValue = Double.valueOf(mEditText_TP.getText().toString());
            if (currValue==0) mEditText_TP.setText("");
          } catch (Exception e) {
          }
        }
        else {
          try {
            Double.valueOf(mEditText_TP.getText().toString());
          } catch (Exception e) {
            mEditText_TP.setText(FormatUtil.formatNumber(
                0, (mSymbolInfo == null) ? 5 : mSymbolInfo.digits, false));
          }
        }
      }
    }
  };

  protected void setMenuBackground(){
    // The factory only intercepts the platform's icon menu item view; returning null for every
    // other name, or after an inflation error, leaves creation to the default inflater.
    getLayoutInflater().setFactory( new LayoutInflater.Factory() {
      public View onCreateView(String name, Context context, AttributeSet attrs ){
        if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView" ) ) {
          try { // Ask our inflater to create the view
            final LayoutInflater f = getLayoutInflater();
            final View view = f.createView( name, null, attrs );
            // The background is set in a posted task, so it runs after the current inflation pass
            // has returned the view.
            new Handler().post( new Runnable() {
              public void run () {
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
    });
  }
}
