/*
 * Draws one row of aggregated open positions: the symbol on top, then a buy line and a sell line
 * with summed volumes, and swap, commission and P/L values right-aligned in three columns. Paints,
 * scaled text sizes and layout metrics are created once, on the first onMeasure, from the offered
 * width and the screen density. set() swaps in a record and redraws. Captions are drawn even
 * without a record, but values only when one is set. Amounts show 0 decimals when the model
 * currency is JPY and 2 otherwise.
 */
package com.dorvovik.ui.lists;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.Strings;
import com.dorvovik.model.records.AggregativeTradeRecord;
import com.dorvovik.utils.FormatUtil;

public class AggregativeTradesRowOrderOpen extends View {

	/**
	 * Paddings are raw pixels and are not scaled by density, unlike the text sizes.
	 */
	private final int PADDING_X = 5;
	private final int PADDING_Y = 5;

	/**
	 * These sizes are rescaled in place by setStatic, so they must be multiplied only once;
	 * mStaticReady ensures that. The compound assignment truncates to int: at density 1.5, 16
	 * becomes 24 and 12 becomes 18, while at density 1.33, 16 becomes 21.
	 */
	private int TEXT_SIZE_SYMBOL  = 16;
	private int TEXT_SIZE_CAPTION = 12;
	private int TEXT_SIZE_VALUE   = 12;
	private int TEXT_SIZE_PROFIT  = 16;

	private final int COLOR_SYMBOL = Color.DKGRAY;
	private final int COLOR_CAPTION = 0xff999999;
	private final int COLOR_VALUE = Color.DKGRAY;
	private final int COLOR_PROFIT_UP = 0xff00cc00;
	private final int COLOR_PROFIT_DOWN = 0xffcc0000;
	private final int COLOR_LINE = 0xff999999;
	private final int COLOR_LINE1= 0xffbfbfbd;

	private Paint mPaintSymbol;
	private Paint mPaintCaption;
	private Paint mPaintValue;
	private Paint mPaintProfitUp;
	private Paint mPaintProfitDown;
	private Paint mPaintLine;

	private Drawable mDrawableBuy;
	private Drawable mDrawableSell;

	/**
	 * Filled in the constructor and used by setStatic to scale the text sizes.
	 */
	private float mDensity = 0.0f;

	private AggregativeTradeRecord mTradeRecord;

	public AggregativeTradesRowOrderOpen(Context context) {
		super(context);

		mDensity = context.getResources().getDisplayMetrics().density;
	}
	/**
	 * Once it is true, later onMeasure calls with a different width keep the first layout.
	 */
	private boolean mStaticReady = false;


	public void set(AggregativeTradeRecord atr) {
		mTradeRecord = atr;
		// Only a redraw is requested, because the row's size does not depend on the record.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!mStaticReady) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			setStatic(getContext(), width);

			mStaticReady = true;
		}
		// The size comes from setStatic and ignores the measure spec mode and height.
		setMeasuredDimension(mW, mH);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		String type_buy  = Strings.getTradeCmd(0);
		String type_sell = Strings.getTradeCmd(1);

		
		int x, y;

		x = PADDING_X;
		// Baselines are spaced by the row height mHR: the buy line is at 2*mHR, the sell line at
		// 3*mHR and P/L at 4*mHR, leaving the first band for the symbol.
		y = mHR*2;
		canvas.drawText(type_buy, x, y, mPaintValue);
		x = mXC1+PADDING_X;
		canvas.drawText(Strings.get(R.string.Field_Volume), x, y, mPaintCaption);
		x = mXC2+PADDING_X;
		canvas.drawText(Strings.get(R.string.Field_Swap), x, y, mPaintCaption);

		x = PADDING_X;
		y+= mHR;
		canvas.drawText(type_sell, x, y, mPaintValue);
		x = mXC1+PADDING_X;
		canvas.drawText(Strings.get(R.string.Field_Volume), x, y, mPaintCaption);
		x = mXC2+PADDING_X;
		canvas.drawText(Strings.get(R.string.Field_Commission), x, y, mPaintCaption);
		
		// x is still mXC2+PADDING_X from the commission caption, so the P/L caption lines up under
		// it.
		y+= mHR;
		canvas.drawText(Strings.get(R.string.P_L), x, y, mPaintCaption);
		

		if (mTradeRecord != null) {			
			
            // Centres the drawable vertically within the symbol text height, which is descent
            // minus ascent, below the top padding.
            mDrawableSell.setBounds(
            		PADDING_X,
            		(int) (PADDING_Y + (mPaintSymbol.descent() - mPaintSymbol.ascent() - mHD)
            				/ 2.0f),
            			PADDING_X + mWD,
            			(int) (PADDING_Y + (mPaintSymbol.descent()
            					- mPaintSymbol.ascent() - mHD) / 2.0f)
            					+ mHD);
            
            x = PADDING_X;
            y = (int) (PADDING_Y - mPaintSymbol.ascent());
            canvas.drawText(mTradeRecord.symbol, x, y, mPaintSymbol);
            
            String volume_buy  = FormatUtil.formatNumber(mTradeRecord.vol_buy, 2, false);
            String volume_sell = FormatUtil.formatNumber(mTradeRecord.vol_sell, 2, false);
            
            String profit;
            String swap;
            String commission;
            
            Paint paintProfit;
            
            // The currency is read from the Model singleton on every draw, and the comparison
            // ignores letter case.
            if (!Model.instance().getSymbolsBox().getCurrency().equalsIgnoreCase("JPY")) {
            	profit = FormatUtil.formatNumber(mTradeRecord.profit, 2, true);
                swap   = FormatUtil.formatNumber(mTradeRecord.swap, 2, true);
                commission = FormatUtil.formatNumber(mTradeRecord.commission, 2, true); 
            }
            else {
            	profit = FormatUtil.formatNumber(mTradeRecord.profit, 0, true);
                swap   = FormatUtil.formatNumber(mTradeRecord.swap, 0, true);
                commission = FormatUtil.formatNumber(mTradeRecord.commission, 0, true); 
            }
            
            // A profit of exactly zero uses the up colour.
            if (mTradeRecord.profit<0) 
            	paintProfit = mPaintProfitDown;
            else
            	paintProfit = mPaintProfitUp;
            
            int w = (int) mPaintValue.measureText(volume_buy);
            // Right-aligns each value against a column's right edge minus padding. For example,
            // with mXC2 = 640 and a text width of 40, x = 640-5-40 = 595.
            x = mXC2-PADDING_X-w;
            y = mHR*2;
            canvas.drawText(volume_buy, x, y, mPaintValue);
            
            w = (int) mPaintValue.measureText(volume_sell);
            x = mXC2-PADDING_X-w;
            y += mHR;
            canvas.drawText(volume_sell, x, y, mPaintValue);
            
            y = mHR*2;
            w = (int) mPaintValue.measureText(swap);
            x = mXC3-PADDING_X-w;
            canvas.drawText(swap, x, y, mPaintValue);
            
            y = mHR*3;
            w = (int) mPaintValue.measureText(commission);
            x = mXC3-PADDING_X-w;
            canvas.drawText(commission, x, y, mPaintValue);
            
            y = mHR*4;
            w = (int) paintProfit.measureText(profit);
            x = mXC3-PADDING_X-w;
            canvas.drawText(profit, x, y, paintProfit);
            
            // The colour is set on each draw before the 1-pixel separator is drawn along the
            // view's bottom pixel row, y = mH-1.
            mPaintLine.setColor(COLOR_LINE1);         
            canvas.drawLine(0, mH-1, mW, mH-1, mPaintLine);
		}

	}
	
	private int mW, mH;
	/**
	 * These are set only in setStatic, so onDraw depends on onMeasure having run first.
	 */
	private int mWD, mHD, mHR; //width and height of the drawable, row height
	private int mXC1, mXC2, mXC3; //column boundaries

	/**
	 * Called once from onMeasure. It must run after mDensity is set, and every paint and metric
	 * used in onDraw comes from here.
	 */
	private void setStatic(Context context, int width) {
		TEXT_SIZE_SYMBOL  *= mDensity;
		TEXT_SIZE_CAPTION *= mDensity;
		TEXT_SIZE_VALUE   *= mDensity;
		TEXT_SIZE_PROFIT  *= mDensity;

		mDrawableBuy = context.getResources().getDrawable(
				R.drawable.trades_buy);
		mDrawableSell = context.getResources().getDrawable(
				R.drawable.trades_sell);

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

		mPaintProfitUp = new Paint(mPaintValue);
		mPaintProfitUp.setColor(COLOR_PROFIT_UP);
		mPaintProfitUp.setTextSize(TEXT_SIZE_PROFIT);

		mPaintProfitDown = new Paint(mPaintProfitUp);
		mPaintProfitDown.setColor(COLOR_PROFIT_DOWN);

		mPaintLine = new Paint();
		mPaintLine.setStrokeWidth(1f);
		mPaintLine.setColor(COLOR_LINE);

		mW = width;
		mWD = mDrawableBuy.getMinimumWidth();
		mHD = mDrawableBuy.getMinimumHeight();
		// The row height is the top padding plus the value text height. With an ascent of -14 and
		// a descent of 4, mHR = 5+14+4 = 23, and mH = 23*4+4+5 = 101.
		mHR = (int) (PADDING_Y - mPaintValue.ascent() + mPaintValue.descent());
		mH = (int) (mHR * 4 + mPaintValue.descent() + PADDING_Y);
		// The columns end at about 31%, 64% and 100% of the width. For a width of 1000 this gives
		// 310, 640 and 1000; truncation of each part can leave mXC3 a pixel or two short of mW.
		mXC1 = (int) (mW * 0.31);
		mXC2 = (int) (mW * 0.33)+ mXC1;
		mXC3 = (int) (mW * 0.36)+ mXC2;
	}

}
