/*
 * Lets the user pick a numeric value on up to four scroll wheels and hands it back as text in the
 * activity result. onCreate looks up the views and calls GenerateLayout. GenerateLayout reads the
 * starting value and digit count from the launching intent, splits the value with splitPrice, sets
 * each wheel's adapter and position, and removes the layout children for wheels that are not
 * needed. Every wheel movement goes through onWheelChange, which rewrites one of the shared part
 * strings and rebuilds priceValue from all four. The pick button returns priceValue with field,
 * and the clear button restores either the starting value or zero.
 */
package com.dorvovik.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.messages.ModelMessage;
import com.dorvovik.utils.FormatUtil;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class PickerActivity extends Activity {

	/**
	 * Wheel item indices captured during setup, so the clear button can put the wheels back on the
	 * starting value.
	 */
	private int[] initialValueSegments;
	private Button btnPicker;
	private Button btnClear;
	private String field;
	private String priceValue;
	/**
	 * Pieces joined by onWheelChange into priceValue; intPart carries the decimal point whenever
	 * digits is above zero.
	 */
	private String intPart = "";	//value
	private String dec1Part = ""; //dec 1
	private String dec2Part = ""; //dec 2
	private String dec3Part = ""; //dec 3
	private WheelView wheel_int;
	private WheelView wheel_dec1;
	private WheelView wheel_dec2;
	private WheelView wheel_dec3;
	/**
	 * Decimal places from the symDigits extra; it picks the branch in GenerateLayout and how many
	 * digits each wheel contributes.
	 */
	private int digits;
	private LinearLayout root;
	/**
	 * Value from the value extra, kept so the clear button can restore it.
	 */
	private double oldValue = 0;

	/**
	 * Only the part for the moved wheel is updated, then priceValue is rebuilt from all four
	 * parts. Decimal wheels span thousands of items, so newValue is reduced modulo 10 or 100 to
	 * the digit or pair shown: with digits 2, wheel_dec1 on item 4067 gives dec1Part "67", and
	 * with intPart "12." priceValue becomes "12.67".
	 */
	protected OnWheelChangedListener onWheelChange = new OnWheelChangedListener() {
		
		public void onChanged(WheelView wheel, int oldValue, int newValue) {

			// With no decimals the integer part has no point, so a kept second wheel appends its
			// pair directly: 12 and 50 give "1250".
			if (wheel == wheel_int && digits == 0) {
				intPart = String.format("%d", newValue);
			} else if (wheel == wheel_int) {
				intPart = String.format("%d.", newValue);
			} else if (wheel == wheel_dec1 && digits == 1) {
				dec1Part = String.format("%01d", (newValue % 10));
			} else if (wheel == wheel_dec1) {
				dec1Part = String.format("%02d", (newValue % 100));
			} else if (wheel == wheel_dec2 && digits == 3) {
				dec2Part = String.format("%01d", (newValue % 10));
			} else if (wheel == wheel_dec2) {
				dec2Part = String.format("%02d", (newValue % 100));
			} else if (wheel == wheel_dec3) {
				dec3Part = String.format("%01d", (newValue % 10));
			}
			priceValue = (intPart + dec1Part + dec2Part + dec3Part).trim(); 
		}
	};
	
	protected View.OnClickListener onBtnPickerClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			// Returns the field name and chosen value to the caller, then closes the picker.
			Intent intent = new Intent();
			intent.setClass(PickerActivity.this, InstantOrderActivity.class);
			intent.putExtra("returnField", field);
			// priceValue may come from String.format with the default locale, which can write a
			// comma as the decimal separator, so commas become points.
			intent.putExtra("returnValue", priceValue.replace(",", "."));
			setResult(RESULT_OK, intent);
			finish();
		}

	};
	protected View.OnClickListener onBtnClearClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {

			// When the caller sets nonZeroValue, the wheels go back to the starting value;
			// otherwise they go to zero.
			boolean nonZeroValue = getIntent().getBooleanExtra("nonZeroValue", false);
			if (nonZeroValue) {
				priceValue = FormatUtil.formatNumber(oldValue, digits, false);
				wheel_int.setCurrentItem(initialValueSegments[0]);
				wheel_dec1.setCurrentItem(initialValueSegments[1]);
				wheel_dec2.setCurrentItem(initialValueSegments[2]);
				wheel_dec3.setCurrentItem(initialValueSegments[3]);
			}
			else {
				priceValue = FormatUtil.formatNumber(0.0d, digits, false);
				wheel_int.setCurrentItem(0);
				// Item 4000 shows 0 or 00 because the decimal adapters print the index modulo 10
				// or 100, and it leaves room to scroll both ways.
				wheel_dec1.setCurrentItem(4000);
				wheel_dec2.setCurrentItem(4000);
				wheel_dec3.setCurrentItem(4000);
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {

		// Any failure while building the screen sends the user to MainActivity and closes the
		// picker.
		try {

			super.onCreate(savedInstanceState);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.picker_popup);

			root = (LinearLayout) findViewById(R.id.root);
			wheel_int = (WheelView) findViewById(R.id.wheel_int);
			wheel_dec1 = (WheelView) findViewById(R.id.wheel_dec1);
			wheel_dec2 = (WheelView) findViewById(R.id.wheel_dec2);
			wheel_dec3 = (WheelView) findViewById(R.id.wheel_dec3);
			btnPicker = (Button) findViewById(R.id.btnPicker);
			btnClear = (Button) findViewById(R.id.btnResetPicker);
			btnPicker.setOnClickListener(onBtnPickerClickListener);
			btnClear.setOnClickListener(onBtnClearClickListener);

			// Registered under this activity's toString() key and removed with the same key in
			// onDestroy; a CMD_TIMEOUT message closes the picker.
			Model.instance(this).addHandler(toString(), new Handler() {
				@Override
				public void handleMessage(Message msg) {
					ModelMessage m = new ModelMessage(msg);
					if (m.getType() == ModelMessage.CMD_TIMEOUT) {
						finish();
					}
				}
			});

			// Runs last because it needs root and the wheel fields looked up above.
			GenerateLayout();
		}
		catch (Exception e) {

			Intent myIntent = new Intent(this, MainActivity.class);
			startActivity(myIntent); 
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		Model.instance(this).removeHandler(toString());
		super.onDestroy();
	}

	// Decimal wheels start at item 4000 so they can be scrolled in both directions
	private void GenerateLayout()
	{
		// Each branch parses the splitPrice segments into wheel indices, offsetting the decimal
		// ones by 4000. It also seeds the part strings, so that moving a single wheel later still
		// yields the whole value.
		digits = getIntent().getIntExtra("symDigits", 0);
		field = getIntent().getStringExtra("field");
		boolean isExt = getIntent().getBooleanExtra("isExt", false);
		oldValue = getIntent().getDoubleExtra("value", 0d);
		initialValueSegments = new int[4];
		int intValue = 0, decValue = 0, decValue2 = 0, decValue3 = 0;

		String[] priceSegments =  splitPrice(oldValue ,digits, isExt);
		
		if (digits == 0)
		{
			
			boolean twoDigs = false;
			try
			{
				// An integer segment of 1250 is above 99, so 12.5 splits into intValue 12 and
				// decValue 50, offset to 4050. Math.round absorbs floating error: 1229 gives
				// (12.29 - 12) * 100 just under 29, which a plain cast would turn into 28.
				intValue = Integer.valueOf(priceSegments[0].replace('.', ' ').trim());				
				if (intValue > 99) {
					double value = intValue / 100.0;
					intValue = (int)value;
					decValue = (int)Math.round((value - intValue) * 100.0);
					decValue+=4000;
					twoDigs = true;
					dec1Part = String.format("%02d", (decValue % 100));
				}
				intPart = String.format("%d", intValue);
			}
			catch(Exception ex)
			{
				intValue = 0;
				decValue = 0;
			}
			
			initialValueSegments[0] = intValue;	
			initialValueSegments[1] = decValue;
			initialValueSegments[2] = 4000;
			initialValueSegments[3] = 4000;
			
			wheel_int.setViewAdapter(new CurrencyNumericAdapter(this, 0, 20000, "%d", intValue));
			wheel_int.setCurrentItem(intValue);
			wheel_int.addChangingListener(onWheelChange);
			if (twoDigs) {
				wheel_dec1.setViewAdapter(new TwoDecimalNumericAdapter(this, 0, 20000, "%02d", Gravity.LEFT, decValue));
				wheel_dec1.setCurrentItem(decValue);
				wheel_dec1.addChangingListener(onWheelChange);
				// Children are removed highest index first, so removing 3 does not shift child 2.
				// Only the integer wheel and the first decimal wheel remain.
				root.removeViewAt(3);
				root.removeViewAt(2);
			}
			else {
				// With no second wheel, children 3, 2 and 1 are removed, again highest first.
				root.removeViewAt(3);
				root.removeViewAt(2);
				root.removeViewAt(1);
			}
		}
		else if (digits == 1) 
		{
			try
			{
				// With one decimal, segment 0 is the whole text and is split on the point: "12.3"
				// gives 12 and 3, offset to 4003.
				intValue = Integer.valueOf(priceSegments[0].split("\\.")[0]);
				decValue = Integer.valueOf(priceSegments[0].split("\\.")[1]) + 4000;
				intPart = String.format("%d.", intValue);
				dec1Part = String.format("%01d", (decValue % 10));
			}
			catch(Exception ex)
			{
				intValue = 0;
				decValue = 0;
			}
			
			initialValueSegments[0] = intValue;	
			initialValueSegments[1] = decValue;
			initialValueSegments[2] = 4000;
			initialValueSegments[3] = 4000;
			
			wheel_int.setViewAdapter(new CurrencyNumericAdapter(this, 0, 20000, "%d.", intValue));
			wheel_int.setCurrentItem(intValue);
			wheel_int.addChangingListener(onWheelChange);
			
			wheel_dec1.setViewAdapter(new OneDecimalNumericAdapter(this, 0, 20000, "%01d", Gravity.CENTER, decValue));
			wheel_dec1.setCurrentItem(decValue);
			wheel_dec1.addChangingListener(onWheelChange);

			root.removeViewAt(3);
			root.removeViewAt(2);

		}
		else if (digits == 2) 
		{
			try
			{
				// Segment 0 ends with the point, which is blanked and trimmed: "12." and "34" give
				// 12 and 4034.
				intValue = Integer.valueOf(priceSegments[0].replace('.', ' ').trim());
				decValue = Integer.valueOf(priceSegments[1]) + 4000;
				intPart = String.format("%d.", intValue);
				dec1Part = String.format("%02d", (decValue % 100));
			}
			catch(Exception ex)
			{
				intValue = 0;
				decValue = 0;
			}
			
			initialValueSegments[0] = intValue;	
			initialValueSegments[1] = decValue;
			initialValueSegments[2] = 4000;
			initialValueSegments[3] = 4000;
			
			wheel_int.setViewAdapter(new CurrencyNumericAdapter(this, 0, 20000, "%d.", intValue));
			wheel_int.setCurrentItem(intValue);
			wheel_int.addChangingListener(onWheelChange);
			
			wheel_dec1.setViewAdapter(new TwoDecimalNumericAdapter(this, 0, 20000, "%02d", Gravity.CENTER, decValue));
			wheel_dec1.setCurrentItem(decValue);
			wheel_dec1.addChangingListener(onWheelChange);
			root.removeViewAt(3);
			root.removeViewAt(2);

		}
		else if (digits == 3) 
		{
			
			try
			{
				// This parse expects the isExt split: "12.345" gives "12.", "34" and "5", so 12,
				// 4034 and 4005. Without isExt, segment 0 keeps a decimal digit, the parse throws,
				// and the catch sets every index to 0.
				intValue = Integer.valueOf(priceSegments[0].replace('.', ' ').trim());
				decValue = Integer.valueOf(priceSegments[1]) + 4000;
				decValue2 = Integer.valueOf(priceSegments[2]) + 4000;
				intPart = String.format("%d.", intValue);
				dec1Part = String.format("%02d", (decValue % 100));
				dec2Part = String.format("%01d", (decValue2 % 10));
			}
			catch(Exception ex)
			{
				intValue = 0;
				decValue = 0;
				decValue2 = 0;
			}
			
			initialValueSegments[0] = intValue;	
			initialValueSegments[1] = decValue;
			initialValueSegments[2] = decValue2;
			initialValueSegments[3] = 4000;
			
			wheel_int.setViewAdapter(new CurrencyNumericAdapter(this, 0, 20000, "%d.", intValue));
			wheel_int.setCurrentItem(intValue);
			wheel_int.addChangingListener(onWheelChange);
			
			wheel_dec1.setViewAdapter(new TwoDecimalNumericAdapter(this, 0, 20000, "%02d", Gravity.CENTER, decValue));
			wheel_dec1.setCurrentItem(decValue);
			wheel_dec1.addChangingListener(onWheelChange);

			wheel_dec2.setViewAdapter(new OneDecimalNumericAdapter(this, 0, 20000, "%01d", Gravity.CENTER, decValue2));
			wheel_dec2.setCurrentItem(decValue2);
			wheel_dec2.addChangingListener(onWheelChange);
			
			root.removeViewAt(3);
		}
		else if (digits == 4) 
		{
			try
			{
				// Without isExt, "1.2345" splits into "1.23" and "45", giving 1, 4023 and 4045,
				// with two digits on each decimal wheel.
				intValue = Integer.valueOf(priceSegments[0].split("\\.")[0]);
				decValue = Integer.valueOf(priceSegments[0].split("\\.")[1]) + 4000;
				decValue2 = Integer.valueOf(priceSegments[1]) + 4000;
				intPart = String.format("%d.", intValue);
				dec1Part = String.format("%02d", (decValue % 100));
				dec2Part = String.format("%02d", (decValue2 % 100));
			}
			catch(Exception ex)
			{
				intValue = 0;
				decValue = 0;
				decValue2 = 0;
			}
			
			initialValueSegments[0] = intValue;	
			initialValueSegments[1] = decValue;
			initialValueSegments[2] = decValue2;
			initialValueSegments[3] = 4000;
			
			wheel_int.setViewAdapter(new CurrencyNumericAdapter(this, 0, 20000, "%d.", intValue));
			wheel_int.setCurrentItem(intValue);
			wheel_int.addChangingListener(onWheelChange);
			
			wheel_dec1.setViewAdapter(new TwoDecimalNumericAdapter(this, 0, 20000, "%02d", Gravity.CENTER, decValue));
			wheel_dec1.setCurrentItem(decValue);
			wheel_dec1.addChangingListener(onWheelChange);

			wheel_dec2.setViewAdapter(new TwoDecimalNumericAdapter(this, 0, 20000, "%02d", Gravity.CENTER, decValue2));
			wheel_dec2.setCurrentItem(decValue2);
			wheel_dec2.addChangingListener(onWheelChange);
			root.removeViewAt(3);
		}
		else if (digits == 5) 
		{
			try
			{
				// Segment 2 is filled only by the isExt split: "1.23456" gives "1.23", "45" and
				// "6", so 1, 4023, 4045 and 4006. An empty segment 2 makes the parse throw, and
				// the catch sets every index to 0.
				intValue = Integer.valueOf(priceSegments[0].split("\\.")[0]);
				decValue = Integer.valueOf(priceSegments[0].split("\\.")[1]) + 4000;
				decValue2 = Integer.valueOf(priceSegments[1]) + 4000;
				decValue3 = Integer.valueOf(priceSegments[2]) + 4000;
				intPart = String.format("%d.", intValue);
				dec1Part = String.format("%02d", (decValue % 100));
				dec2Part = String.format("%02d", (decValue2 % 100));
				dec3Part = String.format("%01d", (decValue3 % 10));

			}
			catch(Exception ex)
			{
				intValue = 0;
				decValue = 0;
				decValue2 = 0;
				decValue3 = 0;
			}

			initialValueSegments[0] = intValue;	
			initialValueSegments[1] = decValue % 100;
			initialValueSegments[2] = decValue2 % 100;
			initialValueSegments[3] = decValue3 % 100;
			
			wheel_int.setViewAdapter(new CurrencyNumericAdapter(this, 0, 20000, "%d.", intValue));
			wheel_int.setCurrentItem(intValue);
			wheel_int.addChangingListener(onWheelChange);
			
			wheel_dec1.setViewAdapter(new TwoDecimalNumericAdapter(this, 0, 20000, "%02d", Gravity.CENTER, decValue));
			wheel_dec1.setCurrentItem(decValue);
			wheel_dec1.addChangingListener(onWheelChange);

			wheel_dec2.setViewAdapter(new TwoDecimalNumericAdapter(this, 0, 20000, "%02d", Gravity.CENTER, decValue2));
			wheel_dec2.setCurrentItem(decValue2);
			wheel_dec2.addChangingListener(onWheelChange);
			
			wheel_dec3.setViewAdapter(new OneDecimalNumericAdapter(this, 0, 20000, "%01d", Gravity.CENTER, decValue3));
			wheel_dec3.setCurrentItem(decValue3);
			wheel_dec3.addChangingListener(onWheelChange);
		}
		// Starts priceValue at the incoming value, so the pick button returns it unchanged if no
		// wheel moves; the format uses the default locale.
		priceValue = String.format("%." + digits + "f", oldValue);
	}

	// Splits the formatted price into the integer part and the trailing decimal groups
	private String[] splitPrice(double price, int digits, boolean isExt){

		String[] priceSegments = new String[3];
		
		String priceValuePre = FormatUtil.formatNumber(price, digits, false); 
		
		int priceValueSize = priceValuePre.length();
		
		
		
		// Cuts by position from the end of the formatted text. With isExt and three or more
		// digits, the last three characters become a pair and a single digit: "12.345" gives
		// "12.", "34", "5". Otherwise, from two digits up, the last two form one pair: "12.34"
		// gives "12.", "34", "". Below two digits, the whole text stays in segment 0.
		if(digits >=3 && isExt)
		{	
			priceSegments[0] = priceValuePre.substring(0, priceValueSize-3);
			priceSegments[1] = priceValuePre.substring(priceValueSize-3, priceValueSize-1);
			priceSegments[2] = priceValuePre.substring(priceValueSize-1, priceValueSize);
		}
		else if(digits >= 2)
		{	
			priceSegments[0] = priceValuePre.substring(0, priceValueSize-2);
			priceSegments[1] = priceValuePre.substring(priceValueSize-2, priceValueSize);
			priceSegments[2] = "";
		}
		else
		{
			priceSegments[0] = priceValuePre;
			priceSegments[1] = "";
			priceSegments[2] = "";
		}
		return priceSegments;
	}

	/**
	 * currentValue holds the wheel's starting item index, not a number. getItem stores the index
	 * being built so configureTextView can compare it and highlight the starting item.
	 */
	private class CurrencyNumericAdapter extends NumericWheelAdapter 
	{

		int currentItem;
		int currentValue;

		public CurrencyNumericAdapter(Context context, int minValue, int maxValue,	String format, int currentIndex) 
		{
			super(context, minValue, maxValue, format);
			this.currentValue = currentIndex;

			setTextSize(16);
		}

		protected void configureTextView(TextView view) 
		{
			super.configureTextView(view);
			if (currentItem == currentValue) {
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(Typeface.SANS_SERIF);
			view.setGravity(Gravity.RIGHT);
		}

		public View getItem(int index, View cachedView, ViewGroup parent)
		{ 	
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Shows each item as its value modulo 100, so items 0 to 20000 repeat 00 to 99 and item 4067
	 * shows 67. The highlight also compares modulo 100, so every item showing the starting pair is
	 * marked, and alignment comes from the constructor.
	 */
	private class TwoDecimalNumericAdapter extends CurrencyNumericAdapter 
	{
		int mGravity;

		public TwoDecimalNumericAdapter(Context context, int minValue, int maxValue,	String format, int gravity, int currentIndex) 
		{
			super(context, minValue, maxValue, format, currentIndex);
			setTextSize(16);
			mGravity = gravity;
		}

		protected void configureTextView(TextView view) 
		{
			super.configureTextView(view);
			if (currentItem % 100 == currentValue % 100) {
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(Typeface.SANS_SERIF);
			view.setGravity(mGravity);
		}

		public CharSequence getItemText(int index) 
		{
			if (index >= 0 && index < getItemsCount()) {
				int value = minValue + index; 
				return format != null ? String.format(format, value % 100) : Integer.toString(value);
			}
			return null;
		}
	}
	
	/**
	 * Same as the two-digit adapter but modulo 10: item 4003 shows 3, and items are highlighted
	 * when they match the starting item modulo 10.
	 */
	private class OneDecimalNumericAdapter extends TwoDecimalNumericAdapter 
	{ 
		public OneDecimalNumericAdapter(Context context, int minValue, int maxValue,	String format, int gravity, int currentIndex) 
		{
			super(context, minValue, maxValue, format, gravity, currentIndex);
			setTextSize(16);
		}

		public CharSequence getItemText(int index)
		{
			if (index >= 0 && index < getItemsCount())
			{
				int value = minValue + index;
				return format != null ? String.format(format, value % 10) : Integer.toString(value);
			}
			return null;
		}

		protected void configureTextView(TextView view) 
		{
			super.configureTextView(view);
			if (currentItem % 10 == currentValue % 10) {
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(Typeface.SANS_SERIF);
			view.setGravity(this.mGravity);
		}
	}

}
