package com.dorvovik.ui.quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;

// One entry of a QuickAction: title and/or icon, and what a tap does
public class ActionItem {
	private String mTitle;
	private Drawable mIcon;
	private View.OnClickListener mListener;

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

	String getTitle() {
		return mTitle;
	}

	Drawable getIcon() {
		return mIcon;
	}

	View.OnClickListener getOnClickListener() {
		return mListener;
	}
}
