// Small stand-in for the kankan wheel library, written for this project.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Items are the numbers minValue..maxValue, shown with format
public class NumericWheelAdapter implements WheelViewAdapter {
	protected int minValue;
	protected String format;

	private int mMaxValue;
	private Context mContext;
	private int mTextSize = 24;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		mContext = context;
		this.minValue = minValue;
		mMaxValue = maxValue;
		this.format = format;
	}

	// in sp
	public void setTextSize(int textSize) {
		mTextSize = textSize;
	}

	public CharSequence getItemText(int index) {
		if (index >= 0 && index < getItemsCount()) {
			int value = minValue + index;
			return format != null ? String.format(format, value) : Integer.toString(value);
		}
		return null;
	}

	public int getItemsCount() {
		return mMaxValue - minValue + 1;
	}

	/**
	 * An index out of range gives a blank item in this stub, whereas the library's adapter returns
	 * null.
	 */
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		configureTextView(view);
		CharSequence text = getItemText(index);
		view.setText(text != null ? text : "");
		return view;
	}

	protected void configureTextView(TextView view) {
		view.setTextColor(0xFF101010);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
		view.setGravity(Gravity.CENTER);
		view.setSingleLine();
	}
}
