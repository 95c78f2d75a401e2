/*
 * Draws one fixed-height list row for an aggregated trade record: the symbol on top, a dashed
 * separator, then a buy line and a sell line with a volume column and current ask and bid prices.
 * The first onMeasure call runs setStatic with the measured width, which builds the paints and
 * computes the row pitch and column edges that onDraw relies on, so drawing depends on measuring
 * having happened first. set stores the record and requests a redraw. Live ask and bid come from
 * the model's symbol box each time the row is drawn, so a redraw shows the latest prices.
 */
package com.dorvovik.ui.lists;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.Strings;
import com.dorvovik.model.records.AggregativeTradeRecord;
import com.dorvovik.utils.FormatUtil;

public class AggregativeTradesRowOrderPending extends View
{
	/**
	 * May be null; onDraw then draws only the separator and the fixed labels and captions, with no
	 * symbol, values or bottom border.
	 */
	private AggregativeTradeRecord mTradeRecord;
	
	// Static fields
	private final int PADDING_X = 5;
	private final int PADDING_Y = 5;
	
	/**
	 * Not final because setStatic multiplies these by screen density in place; running it twice
	 * would scale them twice.
	 */
	private int TEXT_SIZE_SYMBOL = 16;
	private int TEXT_SIZE_CAPTION = 12;
	private int TEXT_SIZE_VALUE = 12;
	
	private final int COLOR_SYMBOL = Color.DKGRAY;
	private final int COLOR_CAPTION = 0xFF999999;
	private final int COLOR_VALUE = Color.DKGRAY;
	
	private final int COLOR_LINE = 0xFF999999;
	private final int COLOR_LINE1 = 0xFFBFBFBD;
	private final int COLOR_LINE_SHADOW = 0xFFFFFFFF;
	
	// Static fields assigned in runtime
	private Drawable mDrawableBuy;
	private Drawable mDrawableSell;
	private Paint mPaintSymbol;
	private Paint mPaintCaption;
	private Paint mPaintValue;
	private Paint mPaintLine, mPaintLine2;
	/**
	 * Filled by setStatic: mHR is the height of one text row, and mXC1, mXC2 and mXC3 are the x
	 * positions where the three columns end.
	 */
	private int mW, mH, mWD, mHD, mHR, mXC1, mXC2, mXC3;
	
	private boolean mStaticReady = false;
	
	public AggregativeTradesRowOrderPending(Context context)
	{
		super(context);
	}
	
	/**
	 * Only swaps the record and invalidates, so the cached layout from the first measure is kept.
	 */
	public void set(AggregativeTradeRecord atr)
	{
		mTradeRecord = atr;
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The layout is fixed on the first measure, and later width changes keep the first width;
		// the flag also stops the text sizes from being density-scaled more than once.
		if(!mStaticReady)
		{
			int w = MeasureSpec.getSize(widthMeasureSpec);
			setStatic(getContext(), w);
			mStaticReady = true;
		}
		
		setMeasuredDimension(mW, mH);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		int x, y;
		
		mPaintLine.setColor(COLOR_LINE);
		// Half a row below the symbol line, which sits around y = mHR, and above the first data
		// row at mHR * 3.
		y = (int)((mHR * 1.5) + PADDING_Y);
		canvas.drawLine(PADDING_X, y, mXC3 - PADDING_X, y, mPaintLine);
		mPaintLine.setColor(COLOR_LINE_SHADOW);
		canvas.drawLine(PADDING_X, y + 1, mXC3 - PADDING_X, y + 1, mPaintLine);
		
		// 0 = buy, 1 = sell
		String type_buy = Strings.getTradeCmd(0);
		String type_sell = Strings.getTradeCmd(1);
		
		x = PADDING_X;
		// The buy and sell rows have baselines at 3 and 4 row heights; the value drawing below
		// reuses these same y values.
		y = mHR * 3;
		canvas.drawText(type_buy, x, y, mPaintValue);
		y += mHR;
		canvas.drawText(type_sell, x, y, mPaintValue);

		x = mXC1 + PADDING_X;
		y = mHR * 3;
		canvas.drawText(Strings.get(R.string.Field_Volume), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_Volume), x, y, mPaintCaption);
		
		x = mXC2 + PADDING_X;
		y = mHR * 3;
		canvas.drawText(Strings.get(R.string.Field_Ask), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_Bid), x, y, mPaintCaption);
		
		if(mTradeRecord != null)
		{
			x = PADDING_X;
			// Subtracting the midpoint of ascent and descent centres the symbol glyphs vertically
			// on y = mHR. Ascent is negative, so the baseline ends up below mHR.
			y = mHR - (int)((mPaintSymbol.ascent() + mPaintSymbol.descent()) / 2);
			canvas.drawText(mTradeRecord.symbol, x, y, mPaintSymbol);
			
			String volume_buy = FormatUtil.formatNumber(mTradeRecord.vol_buy, 2, false);
			String volume_sell = FormatUtil.formatNumber(mTradeRecord.vol_sell, 2, false);
			// The price fields are strings parsed here, so a non-numeric value throws
			// NumberFormatException. Prices use the record's digits, while volumes above use two
			// decimals.
			String currentBid = FormatUtil.formatNumber(Double.parseDouble(Model.instance().getSymbolsBox().getPrice(mTradeRecord.symbol).bid), mTradeRecord.digits, false);
			String currentAsk = FormatUtil.formatNumber(Double.parseDouble(Model.instance().getSymbolsBox().getPrice(mTradeRecord.symbol).ask), mTradeRecord.digits, false);
			int w;
			
			w = (int)mPaintValue.measureText(volume_buy);
			// Right-aligns the volume against the end of the middle column by subtracting its
			// measured width.
			x = mXC2 - PADDING_X - w;
			y = mHR * 3;
			canvas.drawText(volume_buy, x, y, mPaintValue);
			
			w = (int)mPaintValue.measureText(volume_sell);
			x = mXC2 - PADDING_X - w;
			y += mHR;
			canvas.drawText(volume_sell, x, y, mPaintValue);
			
			w = (int)mPaintValue.measureText(currentAsk);
			x = mXC3 - PADDING_X - w;
			y = mHR * 3;
			canvas.drawText(currentAsk, x, y, mPaintValue);
			
			w = (int)mPaintValue.measureText(currentBid);
			x = mXC3 - PADDING_X - w;
			y = mHR * 4;
			canvas.drawText(currentBid, x, y, mPaintValue);
			
			// Solid bottom border, drawn only when a record is present.
			canvas.drawLine(0, mH - 1, mW, mH - 1, mPaintLine2);
		}
	}
	
	private void setStatic(Context context, int w)
	{
        float density = context.getResources().getDisplayMetrics().density;

        TEXT_SIZE_SYMBOL = (int)(TEXT_SIZE_SYMBOL * density);
        TEXT_SIZE_CAPTION = (int)(TEXT_SIZE_CAPTION * density);
        TEXT_SIZE_VALUE = (int)(TEXT_SIZE_VALUE * density);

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
		mPaintLine.setColor(COLOR_LINE);
		DashPathEffect dpe = new DashPathEffect(new float[] { 1, 3 }, 1);
		mPaintLine.setPathEffect(dpe);

		mPaintLine2 = new Paint();
		mPaintLine2.setStrokeWidth(1);
		mPaintLine2.setColor(COLOR_LINE1);
		
		mW = w;
		mWD = mDrawableBuy.getMinimumWidth();
		mHD = mDrawableBuy.getMinimumHeight();
		
		// Ascent is negative, so this is padding plus the full value text height. For example, if
		// ascent is -22 and descent is 6, then mHR = 5 + 22 + 6 = 33 and mH = 165 + 6 + 5 = 176.
		mHR = (int)(PADDING_Y - mPaintValue.ascent() + mPaintValue.descent());
		mH = (int)(mHR * 5 + mPaintValue.descent() + PADDING_Y);
		
		// Column edges are cumulative: for a width of 1000 they are 310, 640 and 1000.
		mXC1 = (int)(mW * 0.31);
		mXC2 = (int)(mW * 0.33) + mXC1;
		mXC3 = (int)(mW * 0.36) + mXC2;
	}
}
