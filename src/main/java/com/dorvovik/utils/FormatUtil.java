/*
 * Formats doubles with a fixed number of decimals, a dot as decimal separator and, optionally,
 * space-separated groups of three, reusing one lazily built DecimalFormat.
 */
package com.dorvovik.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class FormatUtil {
	private static DecimalFormat mDecimalFormat;
	
	/**
	 * Synchronized because every call reconfigures the shared formatter; for example, 1234.5 with
	 * 2 digits and groups shown gives "1 234.50".
	 */
	public static synchronized String formatNumber(double value, int digitsAfterPoint, boolean showGroups) {
		if (mDecimalFormat == null) {
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			symbols.setDecimalSeparator('.');
			symbols.setGroupingSeparator(' ');
			mDecimalFormat = new DecimalFormat();
			mDecimalFormat.setDecimalFormatSymbols(symbols);
			mDecimalFormat.setGroupingSize(3);
		}
		mDecimalFormat.setMaximumFractionDigits(digitsAfterPoint);
		mDecimalFormat.setMinimumFractionDigits(digitsAfterPoint);
		mDecimalFormat.setGroupingUsed(showGroups);
		return mDecimalFormat.format(value);
	}
}
