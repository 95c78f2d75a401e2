/*
 * Static text helpers that share no state. The width-based ones measure text with the caller's
 * Paint, and the price splitter relies on FormatUtil to fix the number of decimals before it cuts
 * the string.
 */
package com.dorvovik.utils;

import android.graphics.Paint;

import com.dorvovik.model.records.AccountInfo;
import com.dorvovik.model.records.SymbolInfo;

import java.util.Vector;

public class StringUtil {
	public static String join(String[] array, String delimiter) {
		// An empty array gives an empty string, and a single element is returned without the
		// delimiter.
		if (array.length == 0) {
			return "";
		} else if(array.length == 1) {
			return array[0];
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(array[0]);
		for (int i = 1; i < array.length; ++i) {
			buffer.append(delimiter);
			buffer.append(array[i]);
		}
		return buffer.toString();
	}
	
	/**
	 * Greedily breaks at the last whitespace whose prefix fits, dropping that character; if no
	 * prefix fits, the loop ends and the remainder becomes one overlong line.
	 */
	public static Vector<String> wrapText(String text, int width, Paint paint) {
		Vector<String> lines = new Vector<String>();
		String rest = text;
		
		boolean linePushed;
		do {
		    linePushed = false;
		    // Stop once the remainder fits; it is appended after the loop.
		    if (paint.measureText(rest) <= width) {
		    	break;
		    }
		    for (int i = rest.length() - 1; i >= 0; --i) {
		        char c = rest.charAt(i);
					if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
						String testStr = rest.substring(0, i);
				        if (paint.measureText(testStr) <= width) {
				            lines.addElement(testStr);
				            if (rest.length() > i + 1) {
				                rest = rest.substring(i + 1);
				            } else {
				                rest = "";
				            }
				            linePushed = true;
				            break;
				        }
					}
		    }
		} while (linePushed);
		if (rest.length() > 0) {
		    lines.add(rest);
		}
		return lines;
	}
	
	/**
	 * Cuts at the latest word end (a letter or digit followed by a non-letter) whose prefix plus "
	 * ..." fits, so "Hello world!" can become "Hello ..."; if no cut fits, it returns just "...".
	 */
	public static String cropString(String text, int width, Paint paint) {
	    String testStr = "";
	    if (paint.measureText(text) <= width) {
	    	return text;
	    }
	    for (int i = text.length() - 2; i >= 2; --i) {
	    	char c1 = text.charAt(i - 1);
	    	char c2 = text.charAt(i);
	    	if (Character.isLetterOrDigit(c1) && (!Character.isLetterOrDigit(c2))) {
				testStr = text.substring(0, i) + " ...";
		        if (paint.measureText(testStr) <= width) {
		            return testStr;
		        }
			}
	    }
	    
		return "...";
	}
	
	/**
	 * The price must parse as a double. For extended symbols, "1.23456" with 5 digits gives
	 * "1.23", "45", "6"; otherwise, with two or more digits the last two characters are split off,
	 * and with fewer the whole text stays in the first part.
	 */
	public static String[] formatPriceString(String priceToFormat, SymbolInfo symbol) {
		int digits = symbol.digits;
		String priceText = FormatUtil.formatNumber(Double.parseDouble(priceToFormat), digits, false);
		int len = priceText.length();
		String[] values = new String[3];
		if (symbol.isExt()) { 
			values[0] = priceText.substring(0, len - 3);
			values[1] = priceText.substring(len - 3, len - 1);
			values[2] = priceText.substring(len - 1, len);
		} else if (digits >= 2) {
			values[0] = priceText.substring(0, len - 2);
			values[1] = priceText.substring(len - 2, len);
			values[2] = "";
		} else {
			values[0] = priceText;
			values[1] = "";
			values[2] = "";
		}
		return values;
	}
	
    /**
     * Two accounts are equal when username and server both match exactly, case-sensitively.
     */
    public static boolean areEqual(final AccountInfo first, final AccountInfo second) {
        return first.getUsername().compareTo(second.getUsername()) == 0
                && first.getServer().compareTo(second.getServer()) == 0;
    }
}
