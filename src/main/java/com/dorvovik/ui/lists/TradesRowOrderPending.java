/*
 * Draws one row of a pending-order list onto a canvas: a buy or sell icon with the symbol on a
 * header line, a dashed divider, then three right-aligned columns of three lines each. The columns
 * hold type, order number and volume; open price, SL and TP; and close price, swap and commission.
 * set stores the TradeRecord and price digits and asks for a redraw. The first onMeasure scales
 * text to the screen density, builds paints and caches the five-line row height and column edges,
 * which onDraw then reads.
 */
package com.dorvovik.ui.lists;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.Strings;
import com.dorvovik.model.records.TradeRecord;
import com.dorvovik.utils.FormatUtil;

public class TradesRowOrderPending  extends View {

	private final int PADDING_X = 5;
	private final int PADDING_Y = 5;
	
	/**
	 * Density-independent at first; setStatic replaces each with its pixel size once.
	 */
	private int TEXT_SIZE_SYMBOL = 16;
	private int TEXT_SIZE_CAPTION = 12;
	private int TEXT_SIZE_VALUE = 12;

	private final int COLOR_SYMBOL = 0xff444444;
	private final int COLOR_CAPTION = 0xff999999;
	private final int COLOR_VALUE = 0xff444444;
	private final int COLOR_LINE = 0xff999999;
	private final int COLOR_LINE1 = 0xffbfbfbd;
	/**
	 * Drawn one pixel under the dashed divider to give it a light shadow.
	 */
	private final int COLOR_LINE_SHADOW = 0xffffffff;

	private Drawable mDrawableBuy;
	private Drawable mDrawableSell;

	private Paint mPaintCaption;
	private Paint mPaintSymbol;
	private Paint mPaintValue;
	/**
	 * mPaintLine is dashed and changes color during each draw; mPaintLine2 is solid and only draws
	 * the bottom border.
	 */
	private Paint mPaintLine;
	private Paint mPaintLine2;

	private TradeRecord mTradeRecord;
	private int mDigits;
	private int mW;
	private int mH;
	private int mWD;
	private int mHD;
	private int mHR;
	private int mXC1;
	private int mXC2;
	private int mXC3;

	public TradesRowOrderPending(Context context) {
		super(context);
	}

	public void set(TradeRecord tr, int digits) {
		mTradeRecord = tr;
		mDigits = digits;
		invalidate();
	}
	
	private boolean mStaticReady = false;
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Runs once, on the first measure; later width changes keep the first layout, and the
		// guard stops the text sizes being scaled twice.
		if (mStaticReady == false) {
			setStatic(getContext(), MeasureSpec.getSize(widthMeasureSpec));
			mStaticReady = true;
		}
		setMeasuredDimension(mW, mH);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// caption legend
		int y = (int)(1.5 * mHR) + PADDING_Y;

		// The color is set before each line because the paint is left with the shadow color at the
		// end of the previous draw.
		mPaintLine.setColor(COLOR_CAPTION);
		canvas.drawLine(PADDING_X, y, mXC3 - PADDING_X, y, mPaintLine);
		mPaintLine.setColor(COLOR_LINE_SHADOW);
		canvas.drawLine(PADDING_X, y + 1, mXC3 - PADDING_X, y + 1, mPaintLine);

		// Field rows start on line three; the first two lines hold the icon, symbol and divider.
		int x = PADDING_X;
		y = mHR * 3;
		canvas.drawText(Strings.get(R.string.Field_Type), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText("#:", x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_Volume), x, y, mPaintCaption);

		x = mXC1 + PADDING_X;
		y = mHR * 3;
		canvas.drawText(Strings.get(R.string.Field_Price), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_SL), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_TP), x, y, mPaintCaption);

		x = mXC2 + PADDING_X;
		y = mHR * 3;
		canvas.drawText(Strings.get(R.string.Field_Price), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_Swap), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_Commission_ABR), x, y, mPaintCaption);

		if (mTradeRecord != null) {
			// buy (cmd = 0, 2, 4) / sell (cmd = 1, 3, 5)
			Drawable drawable;
			if (mTradeRecord.cmd % 2 == 0) {
				drawable = mDrawableBuy;
			}
			else {
				drawable = mDrawableSell;
			}
			x = PADDING_X;
			// Centers the icon vertically on the y of mHR.
			y = mHR - mHD / 2;
			drawable.setBounds(x, y, x + mWD, y + mHD);
			drawable.draw(canvas);

			// symbol
			x = mWD + PADDING_X + 5;
			// Shifting the baseline by half of ascent plus descent centers the symbol text on the
			// same line as the icon.
			y = mHR - (int) ((mPaintSymbol.ascent() + mPaintSymbol.descent()) / 2);
			canvas.drawText(mTradeRecord.symbol, x, y, mPaintSymbol);

			// cmd
			String cmd = Strings.getTradeCmd(mTradeRecord);
			// order
			String order = String.valueOf(mTradeRecord.order);
			// volume
			String volume = FormatUtil.formatNumber(mTradeRecord.volume, 2, false);

			// price
			String priceOpen = FormatUtil.formatNumber(mTradeRecord.open_price, mDigits, false);
			// sl
			String sl = FormatUtil.formatNumber(mTradeRecord.sl, mDigits, false);
			// tp
			String tp = FormatUtil.formatNumber(mTradeRecord.tp, mDigits, false);

			// close price
			String priceClose = FormatUtil.formatNumber(mTradeRecord.close_price, mDigits, false);
			// swap
			String swap;
			// commission
			String commission;

			// Swap and commission use no decimals when the symbols box currency is JPY and two
			// otherwise; prices use mDigits.
			if (!Model.instance().getSymbolsBox().getCurrency().equalsIgnoreCase("JPY")){
				swap = FormatUtil.formatNumber(mTradeRecord.storage, 2, true);
				commission = FormatUtil.formatNumber(mTradeRecord.commission, 2, true);
			}
			else{
				swap = FormatUtil.formatNumber(mTradeRecord.storage, 0, true);
				commission = FormatUtil.formatNumber(mTradeRecord.commission, 0, true);
			}

			// top1
			int w = (int) mPaintValue.measureText(cmd);
			// Each value ends PADDING_X before its column's right edge: its measured width is
			// subtracted, so type, number and volume end at mXC1, prices and SL/TP at mXC2, and
			// close price, swap and commission at mXC3.
			x = mXC1 - PADDING_X - w;
			y = mHR * 3;
			canvas.drawText(cmd, x, y, mPaintValue);
			// top2
			w = (int) mPaintValue.measureText(order);
			x = mXC1 - PADDING_X - w;
			y += mHR;
			canvas.drawText(order, x, y, mPaintValue);
			// top3
			w = (int) mPaintValue.measureText(volume);
			x = mXC1 - PADDING_X - w;
			y += mHR;
			canvas.drawText(volume, x, y, mPaintValue);

			// middle1
			w = (int) mPaintValue.measureText(priceOpen);
			x = mXC2 - PADDING_X - w;
			y = mHR * 3;
			canvas.drawText(priceOpen, x, y, mPaintValue);
			// middle2
			w = (int) mPaintValue.measureText(sl);
			x = mXC2 - PADDING_X - w;
			y += mHR;
			canvas.drawText(sl, x, y, mPaintValue);
			// middle3
			w = (int) mPaintValue.measureText(tp);
			x = mXC2 - PADDING_X - w;
			y += mHR;
			canvas.drawText(tp, x, y, mPaintValue);

			// bottom1
			w = (int) mPaintValue.measureText(priceClose);
			x = mXC3 - PADDING_X - w;
			y = mHR * 3;
			canvas.drawText(priceClose, x, y, mPaintValue);
			// bottom2
			w = (int) mPaintValue.measureText(swap);
			x = mXC3 - PADDING_X - w;
			y += mHR;
			canvas.drawText(swap, x, y, mPaintValue);
			// bottom3
			w = (int) mPaintValue.measureText(commission);
			x = mXC3 - PADDING_X - w;
			y += mHR;
			canvas.drawText(commission, x, y, mPaintValue);

            // draws the bottom border
            canvas.drawLine(0, mH - 1, mW, mH - 1, mPaintLine2);
		}
	}

	private void setStatic(Context context, int width) {
		// Density is read here rather than kept in a field, since only setStatic needs it.
		float density = context.getResources().getDisplayMetrics().density;
		TEXT_SIZE_SYMBOL = (int)(density * TEXT_SIZE_SYMBOL);
		TEXT_SIZE_CAPTION = (int)(density * TEXT_SIZE_CAPTION);
		TEXT_SIZE_VALUE = (int)(density * TEXT_SIZE_VALUE);
		
		mDrawableBuy = context.getResources().getDrawable(R.drawable.trades_buy);
		mDrawableSell = context.getResources().getDrawable(R.drawable.trades_sell);

		mPaintSymbol = new Paint();
		mPaintSymbol.setAntiAlias(true);
		mPaintSymbol.setColor(COLOR_SYMBOL);
		mPaintSymbol.setTextSize(TEXT_SIZE_SYMBOL);

		mPaintCaption = new Paint(mPaintSymbol);
		mPaintCaption.setColor(COLOR_CAPTION);
		mPaintCaption.setTextSize(TEXT_SIZE_CAPTION);

		mPaintValue = new Paint(mPaintSymbol);
		mPaintValue.setColor(COLOR_VALUE);
		mPaintValue.setTextSize(TEXT_SIZE_VALUE);

		mPaintLine = new Paint();
		mPaintLine.setStrokeWidth(1);
		mPaintLine.setColor(COLOR_CAPTION);
		// Dash pattern of 1 px on and 3 px off for the divider line.
		DashPathEffect pe = new DashPathEffect(new float[] { 1, 3 }, 1);
		mPaintLine.setPathEffect(pe);
		
		mPaintLine2 = new Paint();
		mPaintLine2.setStrokeWidth(1);
		mPaintLine2.setColor(COLOR_LINE1);		

		// STATIC
		mW = width;
		mWD = mDrawableBuy.getMinimumWidth();
		mHD = mDrawableBuy.getMinimumHeight();
		// One line's height is the padding plus the full font height, ascent being negative; with
		// a 33 px line and descent 6 the five-line row is 33*5+6+5 = 176 px tall.
		mHR = (int) (PADDING_Y - mPaintValue.ascent() + mPaintValue.descent());
		mH = (int) (mHR * 5 + mPaintValue.descent() + PADDING_Y);
		// Column right edges fall at 31%, 64% and 100% of the width in total; at 480 px they are
		// 148, 306 and 478, each step rounding down.
		mXC1 = (int) (mW * .31);
		mXC2 = (int) (mW * .33) + mXC1;
		mXC3 = (int) (mW * .36) + mXC2;
	}
}
