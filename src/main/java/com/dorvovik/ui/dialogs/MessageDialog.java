/*
 * Shows a dialog with a title, a message and one button, sized to 80% of the default display's
 * width. The constructor inflates the layout, finds the views and makes the button cancel the
 * dialog by default. The setters only change view text, and setButtonClickListener swaps out that
 * default click handler.
 */
package com.dorvovik.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import client.info.R;

public class MessageDialog extends Dialog {
	
	private TextView 	mTextView_Title;
	private TextView 	mTextView_Message;
	private Button 		mButton;
	
	/**
	 * Default button behaviour: a click cancels the dialog. This lasts until
	 * setButtonClickListener installs a different handler.
	 */
	private View.OnClickListener mButton_OnClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			cancel();
		}
	};
	
	public MessageDialog(Context context) {
		super(context, R.style.DorvovikDialog);		
		
		setContentView(R.layout.dialog_message);
		
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams params = getWindow().getAttributes();
        // The width is the display width times 0.8, truncated to an int. For example, a 720-pixel
        // display gives 576. The window height is not changed here.
        params.width = (int)(display.getWidth() * 0.8);      
        getWindow().setAttributes(params);
		
		mTextView_Title   = (TextView)findViewById(R.id.textView_Title);
		mTextView_Message = (TextView)findViewById(R.id.textView_Message);
		mButton = (Button)findViewById(R.id.button);
		mButton.setOnClickListener(mButton_OnClickListener);
	}
	
	/**
	 * Puts the text into the layout's own title view rather than the window title that Dialog
	 * would normally use.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTextView_Title.setText(title);
	}
	
	public void setMessage(CharSequence message) {
		mTextView_Message.setText(message);
	}	
	
	public void setButtonText(CharSequence text) {
		mButton.setText(text);
	}
	
	/**
	 * Replaces the default cancel handler, so after this call a click closes the dialog only if
	 * the given listener does so.
	 */
	public void setButtonClickListener(View.OnClickListener onClickListener) {
		mButton.setOnClickListener(onClickListener);
	}	
	
}
