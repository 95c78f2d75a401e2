/*
 * Converts density-independent pixels to physical pixels with the context's display metrics; for
 * example, 10dp at density 2.0 gives 20px.
 */
package com.dorvovik.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ScreenUtil {

	public static float dp2px(float dp, Context context) {
		Resources r = context.getResources();
		DisplayMetrics dm = r.getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
	}
}
