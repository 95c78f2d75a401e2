/*
 * Shows a toast built from a custom layout, with static helpers that create it, fill its text view
 * and show it in one call.
 */
package com.dorvovik.ui.stuff;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import client.info.R;

public class DorvovikToast extends Toast{

	TextView text;
	
	public DorvovikToast(Context context)
	{
		this(context, Toast.LENGTH_SHORT);		
	}
	
	public DorvovikToast(Context context, int duration) {
		super(context);
		setDuration(duration);
		// The context must be an Activity, since its layout inflater and view lookup are used.
		LayoutInflater li = ((Activity)context).getLayoutInflater();
		View layout = li.inflate(R.layout.dorvovik_toast, (ViewGroup) ((Activity)context).findViewById(R.id.dorvovik_toast));
		setView(layout);
		text = (TextView) layout.findViewById(R.id.text);
	}

	public static void showToast(Context context, String text)
	{
		DorvovikToast toast = new DorvovikToast(context);
		toast.text.setText(text);
		toast.show();
	}
	
	public static void showToast(Context context, String text, int duration)
	{
		DorvovikToast toast = new DorvovikToast(context, duration);
		toast.text.setText(text);
		toast.show();
	}
	
	/**
	 * Routes the text to the inflated TextView instead of the toast's built-in message view.
	 */
	@Override
	public void setText(CharSequence s)
	{
		text.setText(s);
	}

}
