/*
 * Group header row: a RelativeLayout holding one bold, white, 12 sp title TextView, with both
 * backgrounds chosen by whether it is the first header in the list.
 */
package com.dorvovik.ui.lists;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.RelativeLayout;
import android.widget.TextView;

import client.info.R;

public class RowGroup extends RelativeLayout {
	
	private TextView mTitle;
	private String mText;

	public RowGroup(Context context, boolean isFirst) {
		super(context);
		
		mTitle = new TextView(context);
		
		if (isFirst)
			this.setBackgroundResource(R.drawable.row_header_clear11);
		else
			this.setBackgroundResource(R.drawable.row_header_clear22);

		if (isFirst)
			mTitle.setBackgroundResource(R.drawable.row_header_title1);
		else
			mTitle.setBackgroundResource(R.drawable.row_header_title2);
		
		mTitle.setTextColor(0xffffffff);
		mTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		mTitle.setTextSize(12);
		
		this.addView(mTitle);
	}

	/**
	 * Reapplies both backgrounds along with the text, because a recycled header can move between
	 * the first slot and a later one.
	 */
	public void set(String text, boolean isFirst) {
		mText = text;
		mTitle.setText(mText);
		
		if (!isFirst)
			this.setBackgroundResource(R.drawable.row_header_clear22);
		else
			this.setBackgroundResource(R.drawable.row_header_clear11);

		if (!isFirst)
			mTitle.setBackgroundResource(R.drawable.row_header_title2);
		else
			mTitle.setBackgroundResource(R.drawable.row_header_title1);

		this.invalidate();
	}
}
