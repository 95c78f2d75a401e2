/*
 * Shows a titled message dialog, 80% of the display wide, whose single button reports clicks
 * through a DialogInterface.OnClickListener with which set to 0. With no listener set, a button
 * click does nothing, so the dialog is not closed by the button on its own. Pressing back runs the
 * normal Dialog handling and then requests a garbage collection.
 */
package com.dorvovik.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import client.info.R;

public class TradeProgressDialog extends Dialog {
	
	private TextView 	mTextView_Title;
	private TextView 	mTextView_Message;
	private Button 		mButton;
	
	/**
	 * Stays null until setOnClickListener is called. It is read on every button click.
	 */
	private DialogInterface.OnClickListener mOnClickListener;
	
	private View.OnClickListener mButton_OnClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			// The null check lets the button be pressed before any listener is set; the click is
			// then ignored and the dialog stays open.
			if (mOnClickListener!=null)
				mOnClickListener.onClick(TradeProgressDialog.this, 0);
		}
	};

	public TradeProgressDialog(Context context) {
		super(context, R.style.DorvovikDialog);			
		setContentView(R.layout.dialog_trade_progress);
		
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams params = getWindow().getAttributes();
        // The width is 80% of the default display width, truncated. For example, 1080 pixels gives
        // 864.
        params.width = (int)(display.getWidth() * 0.8);      
        getWindow().setAttributes(params);
		
		mTextView_Title   = (TextView)findViewById(R.id.textView_Title);
		mTextView_Message = (TextView)findViewById(R.id.textView_Message);
		mButton = (Button)findViewById(R.id.button);
		mButton.setOnClickListener(mButton_OnClickListener);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		mTextView_Title.setText(title);
	}
	
	public void setMessage(CharSequence message) {
		mTextView_Message.setText(message);
	}
	
	/**
	 * Replaces any earlier listener; passing null makes the button inert again.
	 */
	public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}
	
	/**
	 * The default Dialog back handling runs first, and the System.gc request is made only after it
	 * returns.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		System.gc();
	}	
		
}
