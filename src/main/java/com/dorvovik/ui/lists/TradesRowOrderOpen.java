/*
 * Draws one row of an open-trade list straight onto a canvas: a buy or sell icon with the symbol,
 * the order number, and two right-aligned columns, one of type, volume, SL and TP and one of
 * commission, swap and profit. Callers pass a TradeRecord and the price digit count through set,
 * which asks for a redraw. The first onMeasure scales text sizes by screen density, builds the
 * paints and fixes the row height and column edges from the measured width. onDraw then reads only
 * those cached values.
 */
package com.dorvovik.ui.lists;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.Strings;
import com.dorvovik.model.records.TradeRecord;
import com.dorvovik.utils.FormatUtil;

public class TradesRowOrderOpen  extends View {

	private final int PADDING_X = 5;
	private final int PADDING_Y = 5;
	
	// standard symbol lenght to "fit"
	public static final int STANDARD_SYMBOL_LENGTH = 7;
	
	/**
	 * These start as density-independent sizes; setStatic overwrites each with its pixel size, so
	 * they must be scaled only once.
	 */
	private int TEXT_SIZE_SYMBOL = 16;
	private int TEXT_SIZE_CAPTION = 12;
	private int TEXT_SIZE_VALUE = 12;
	private int TEXT_SIZE_PROFIT = 16;

	private final int COLOR_SYMBOL = 0xff444444;
	private final int COLOR_CAPTION = 0xff999999;
	private final int COLOR_VALUE = 0xff444444;
	private final int COLOR_PROFIT_UP = 0xff00cc00;
	private final int COLOR_PROFIT_DOWN = 0xffcc0000;
	/**
	 * Used for the profit figure whenever the model is in points view, whatever its sign.
	 */
	private final int COLOR_PROFIT_POINTS = 0xff0000cc;
	private final int COLOR_LINE = 0xff999999;
	private final int COLOR_LINE1 = 0xffbfbfbd;

	private Drawable mDrawableBuy;
	private Drawable mDrawableSell;

	private Paint mPaintCaption;
	private Paint mPaintSymbol;
	private Paint mPaintValue;
	private Paint mPaintProfitUp;
	private Paint mPaintProfitDown;
	private Paint mPaintProfitPoints;
	private Paint mPaintLine;

	private TradeRecord mTradeRecord;
	private int mDigits;

	/**
	 * Row width and height in pixels, fixed in setStatic from the first measured width.
	 */
	private int mW;
	private int mH;

	/**
	 * Icon width and height, taken from the buy drawable and used for the sell drawable too.
	 */
	private int mWD;
	private int mHD;

	/**
	 * Height of one text line; mXC1, mXC2 and mXC3 are the right edges of the three columns.
	 */
	private int mHR;
	private int mXC1;
	private int mXC2;
	private int mXC3;

	private float mDensity = 0;
	
	/**
	 * When true the bottom separator line is skipped; the two-argument set leaves it unchanged.
	 */
	private boolean isLast;
	
	public TradesRowOrderOpen(Context context) {
		super(context);
		
		// Density is needed before setStatic for text scaling, and during each draw for the symbol
		// shrink and the caption indent.
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	public void set(TradeRecord tr, int digits) {
		mTradeRecord = tr;
		mDigits = digits;
		invalidate();
	}

	public void set(TradeRecord tr, int digits, boolean last) {
		mTradeRecord = tr;
		mDigits = digits;
		isLast = last;
		invalidate();
	}
	
	private boolean mStaticReady = false;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Layout is computed once, from the first width spec; later measures reuse the cached mW
		// and mH even if the offered width changes, and the guard also keeps the text sizes from
		// being scaled twice.
		if (mStaticReady == false) {
			setStatic(getContext(), MeasureSpec.getSize(widthMeasureSpec));
			mStaticReady = true;
		}
		setMeasuredDimension(mW, mH);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// caption
		int x = PADDING_X;
		// The order caption sits on line three of the left column so the order number can go on
		// line four beneath it.
		int y = mHR * 3;
		canvas.drawText(Strings.get(R.string.Field_Order), x, y, mPaintCaption);

		// Captions in the middle column are indented by a density-scaled extra gap beyond the
		// column edge.
		x = mXC1 + PADDING_X + (int)(PADDING_X * mDensity);
		y = mHR;
		canvas.drawText(Strings.get(R.string.Field_Type), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_Volume), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_SL), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_TP), x, y, mPaintCaption);

		x = mXC2 + PADDING_X;
		y = mHR;
		canvas.drawText(Strings.get(R.string.Field_Commission_ABR), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_Swap), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_Profit), x, y, mPaintCaption);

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
			// Centers the icon on the symbol's text height: the font height minus the icon height,
			// halved, is added below the top padding.
			y = (int)(PADDING_Y + (mPaintSymbol.descent() - mPaintSymbol.ascent() - mHD) / 2);
			drawable.setBounds(x, y, x + mWD, y + mHD);
			drawable.draw(canvas);

			// symbol
			x = mWD + PADDING_X + 5;
			y = (int)(PADDING_Y - mPaintSymbol.ascent());
			
			// Long symbols get a smaller font so they fit: for a 10-character symbol at density 2
			// the ratio is 7/10*2 = 1.4 and the size 18*1.4 = 25 px, against 32 px for the
			// standard size.
			if (mTradeRecord.symbol.length() > STANDARD_SYMBOL_LENGTH) {
				int currentFontHeight = 18;
				double fontRatio = ((double)STANDARD_SYMBOL_LENGTH / mTradeRecord.symbol.length()) * mDensity;
				int newFontHeight = (int)(currentFontHeight * fontRatio);
				mPaintSymbol.setTextSize(newFontHeight);
			}
			else {
				mPaintSymbol.setTextSize(TEXT_SIZE_SYMBOL);
			}				
			
			canvas.drawText(mTradeRecord.symbol, x, y, mPaintSymbol);
			// Restores the standard size because mPaintSymbol is kept between draws and its ascent
			// sets the icon and baseline positions on the next pass.
			mPaintSymbol.setTextSize(TEXT_SIZE_SYMBOL);

			// order
			String order = String.valueOf(mTradeRecord.order);
			// cmd
			String type = Strings.getTradeCmd(mTradeRecord);
			// volume
			String volume = FormatUtil.formatNumber(mTradeRecord.volume, 2, false);

			// sl
			String sl = FormatUtil.formatNumber(mTradeRecord.sl, mDigits, false);
			// tp
			String tp = FormatUtil.formatNumber(mTradeRecord.tp, mDigits, false);

			// profit
			String profit;
			String swap;
			String commission;

			// Money amounts get no decimals when the symbols box currency is JPY and two
			// otherwise; all three are formatted with the sign flag on.
			if (!Model.instance().getSymbolsBox().getCurrency().equalsIgnoreCase("JPY")){
				profit = FormatUtil.formatNumber(mTradeRecord.profit, 2, true);
				swap = FormatUtil.formatNumber(mTradeRecord.storage, 2, true);
				commission = FormatUtil.formatNumber(mTradeRecord.commission, 2, true);
			}
			else{
				profit = FormatUtil.formatNumber(mTradeRecord.profit, 0, true);
                swap = FormatUtil.formatNumber(mTradeRecord.storage, 0, true);
                commission = FormatUtil.formatNumber(mTradeRecord.commission, 0, true);
			}
	
			Paint paintProfit;
			
			if (Model.instance().isPointsView())
				paintProfit = this.mPaintProfitPoints;
			else {
				// Zero profit falls into the up branch and is drawn green.
				if (mTradeRecord.profit < 0)
					paintProfit = this.mPaintProfitDown;
				else
					paintProfit = this.mPaintProfitUp;
			}
			
			// order
			x = PADDING_X;
			y = mHR * 4;
	        canvas.drawText(order, x, y, mPaintValue);

	        // type
	        int w = (int) mPaintValue.measureText(type);
	        // Values are right-aligned: the measured text width is subtracted from the column edge
	        // minus padding, so the middle column's values end at mXC2 and the right column's at
	        // mXC3.
	        x = mXC2 - PADDING_X - w;
	        y = mHR;
	        canvas.drawText(type, x, y, mPaintValue);
			
			// volume
			w = (int) mPaintValue.measureText(volume);
			x = mXC2 - PADDING_X - w;
			y += mHR;
			canvas.drawText(volume, x, y, mPaintValue);

			// sl
			w = (int) mPaintValue.measureText(sl);
			x = mXC2 - PADDING_X - w;
			y += mHR;
			canvas.drawText(sl, x, y, mPaintValue);
			
			// tp
			w = (int) mPaintValue.measureText(tp);
			x = mXC2 - PADDING_X - w;
			y += mHR;
			canvas.drawText(tp, x, y, mPaintValue);
			
			// commission
			w = (int) mPaintValue.measureText(commission);
			x = mXC3 - PADDING_X - w;
			y = mHR;
			canvas.drawText(commission, x, y, mPaintValue);
			
			// swap
			w = (int) mPaintValue.measureText(swap);
			x = mXC3 - PADDING_X - w;
			y += mHR;
			canvas.drawText(swap, x, y, mPaintValue);

			// profit
			w = (int) paintProfit.measureText(profit);
			x = mXC3 - PADDING_X - w;
			y = mHR * 4;
			canvas.drawText(profit, x, y, paintProfit);

            if (!isLast){
                // The line color is set here; setStatic gave this paint COLOR_LINE.
                mPaintLine.setColor(COLOR_LINE1);
                canvas.drawLine(0, mH - 1, mW, mH - 1, mPaintLine);
            }
		}
	}

	/**
	 * Must run after mDensity is set and before the first draw, since onDraw uses every paint and
	 * size it creates.
	 */
	private void setStatic(Context context, int width) {
		TEXT_SIZE_SYMBOL = (int)(mDensity * TEXT_SIZE_SYMBOL);
		TEXT_SIZE_CAPTION = (int)(mDensity * TEXT_SIZE_CAPTION);
		TEXT_SIZE_VALUE = (int)(mDensity * TEXT_SIZE_VALUE);
		TEXT_SIZE_PROFIT = (int)(mDensity * TEXT_SIZE_PROFIT);
		
		mDrawableBuy = context.getResources().getDrawable(R.drawable.trades_buy);
		mDrawableSell = context.getResources().getDrawable(R.drawable.trades_sell);

		mPaintSymbol = new Paint();
		mPaintSymbol.setAntiAlias(true);
		mPaintSymbol.setColor(COLOR_SYMBOL);
		mPaintSymbol.setTextSize(TEXT_SIZE_SYMBOL);

		// Copying mPaintSymbol carries its antialiasing into the caption, value and profit paints.
		mPaintCaption = new Paint(mPaintSymbol);
		mPaintCaption.setColor(COLOR_CAPTION);
		mPaintCaption.setTextSize(TEXT_SIZE_CAPTION);

		mPaintValue = new Paint(mPaintSymbol);
		mPaintValue.setColor(COLOR_VALUE);
		mPaintValue.setTextSize(TEXT_SIZE_VALUE);

		mPaintProfitUp = new Paint(mPaintValue);
		mPaintProfitUp.setColor(COLOR_PROFIT_UP);
		mPaintProfitUp.setTextSize(TEXT_SIZE_PROFIT);
		
		mPaintProfitDown = new Paint(mPaintProfitUp);
		mPaintProfitDown.setColor(COLOR_PROFIT_DOWN);
		
		mPaintProfitPoints = new Paint(mPaintProfitUp);
		mPaintProfitPoints.setColor(COLOR_PROFIT_POINTS);

		mPaintLine = new Paint();
		mPaintLine.setStrokeWidth(1);
		mPaintLine.setColor(COLOR_LINE);

		// STATIC
		mW = width;
		mWD = mDrawableBuy.getMinimumWidth();
		mHD = mDrawableBuy.getMinimumHeight();
		// Ascent is negative, so this adds the full font height to the padding: with ascent -22
		// and descent 6 a line is 5+22+6 = 33 px, and the four-line row is 33*4+6+5 = 143 px tall.
		mHR = (int) (PADDING_Y - mPaintValue.ascent() + mPaintValue.descent());
		mH = (int) (mHR * 4 + mPaintValue.descent() + PADDING_Y);
		// Column edges take 31%, 33% and 36% of the width in turn; at 480 px they fall at 148, 306
		// and 478.
		mXC1 = (int) (mW * .31);
		mXC2 = (int) (mW * .33) + mXC1;
		mXC3 = (int) (mW * .36) + mXC2;
	}
}
