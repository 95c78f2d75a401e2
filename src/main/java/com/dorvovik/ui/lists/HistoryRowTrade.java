/*
 * Draws one closed-trade row of a history list as a single custom View, painting a grid, captions
 * and right-aligned values straight onto the canvas rather than using child views. set() stores
 * the record and price digits and invalidates. The first onMeasure builds the paints, line heights
 * and three column edges from the width it is offered, and every onDraw reads those cached
 * metrics. The header line holds the buy/sell icon, symbol and coloured profit, with three field
 * lines and a time line below it. With no record, only the grid and captions are drawn.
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

import java.text.SimpleDateFormat;

public  class HistoryRowTrade extends View {
	
	/**
	 * Null until set() is called; while null, onDraw paints only the grid and captions.
	 */
	private TradeRecord mTradeRecord ;
	/**
	 * Decimal places for stop-loss and take-profit; open and close prices arrive already formatted
	 * as strings.
	 */
	private int mDigits;
	
	private final int PADDING_X = 5;
	private final int PADDING_Y = 5;
	
	/**
	 * Start in density-independent units and are overwritten with pixel sizes once in setStatic,
	 * which is why they are not final.
	 */
	private int TEXT_SIZE_SYMBOL = 16;
	private int TEXT_SIZE_PROFIT = 16;
	private int TEXT_SIZE_CAPTION = 12;
	private int TEXT_SIZE_VALUE = 12;
	
	private final int COLOR_SYMBOL 			= 0xFF444444;
	private final int COLOR_PROFIT_UP 		= 0xFF00CC00;
	private final int COLOR_PROFIT_DOWN 	= 0xFFCC0000;
	private final int COLOR_CAPTION 		= 0xFF999999;	
	private final int COLOR_VALUE 			= 0xFF444444;
	private final int COLOR_LINE 			= 0xFF999999;
	private final int COLOR_LINE1 			= 0xFFBFBFBD;
	private final int COLOR_LINE_SHADOW 	= 0xFFFFFFFF;	
	
	private Drawable mDrawableBuy;
	private Drawable mDrawableSell;
	private Paint mPaintSymbol;
	private Paint mPaintCaption;
	private Paint mPaintValue;
	private Paint mPaintProfitUp;
	private Paint mPaintProfitDown;
	private Paint mPaintLine;
	private Paint mPaintLine2;
	private int mH;
	private int mHR;
	private int mHD;
	private int mWD;
	private int mW;
	private int mHR1;
	private int mXC1;
	private int mXC2;
	private int mXC3;
	/**
	 * Set after the first measure so the in-place density scaling runs only once; later measures
	 * keep the first width.
	 */
	private boolean mStaticReady = false;
	
	public HistoryRowTrade(Context context) {
		super(context);
	}
	
	/**
	 * Only a redraw is requested, because row height comes from paint metrics and never from the
	 * record.
	 */
	public void set(TradeRecord tr, int digits){
		mTradeRecord = tr;
		mDigits = digits;
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is taken from the first measure spec only; a later spec with a different width
		// leaves mW unchanged.
		if (!mStaticReady){
			int w = MeasureSpec.getSize(widthMeasureSpec);
			setStatic(getContext(),w);
			mStaticReady = true;
		}
		// Both dimensions come from setStatic, so the height spec is never consulted.
		setMeasuredDimension(mW, mH);
	}
	
	
	// Scales text sizes by density and builds paints and layout metrics once the width is known
	private void setStatic(Context context, int w){
		// At density 1.5 a size of 16 becomes 24 pixels and 12 becomes 18; the int cast truncates
		// any fraction.
		float density = context.getResources().getDisplayMetrics().density;
		TEXT_SIZE_SYMBOL 	= (int) (TEXT_SIZE_SYMBOL*density);
		TEXT_SIZE_PROFIT 	= (int) (TEXT_SIZE_PROFIT*density);
		TEXT_SIZE_CAPTION	= (int) (TEXT_SIZE_CAPTION*density);
		TEXT_SIZE_VALUE 	= (int) (TEXT_SIZE_VALUE*density);
		mDrawableBuy 		= context.getResources().getDrawable(R.drawable.trades_buy);
		mDrawableSell 		= context.getResources().getDrawable(R.drawable.trades_sell);
		mPaintSymbol 		= new Paint();
		mPaintSymbol.setAntiAlias(true);				
		mPaintSymbol.setColor(COLOR_SYMBOL);
		mPaintSymbol.setTextSize(TEXT_SIZE_SYMBOL);
		// Copies of the symbol paint inherit its anti-aliasing; each copy then overrides colour
		// and, where needed, size.
		mPaintProfitUp 		= new Paint(mPaintSymbol);				
		mPaintProfitUp.setColor(COLOR_PROFIT_UP);
		mPaintProfitUp.setTextSize(TEXT_SIZE_PROFIT);
		mPaintProfitDown 	= new Paint(mPaintProfitUp);				
		mPaintProfitDown.setColor(COLOR_PROFIT_DOWN);
		mPaintCaption 		= new Paint(mPaintSymbol);				
		mPaintCaption.setColor(COLOR_CAPTION);
		mPaintCaption.setTextSize(TEXT_SIZE_CAPTION);
		mPaintValue 		= new Paint(mPaintSymbol);				
		mPaintValue.setColor(COLOR_VALUE);
		mPaintValue.setTextSize(TEXT_SIZE_VALUE);
		
		mPaintLine 			= new Paint();
		mPaintLine.setStrokeWidth(1);
		mPaintLine.setColor(COLOR_LINE);
		// One-pixel dashes with three-pixel gaps; the same paint draws both the grey line and its
		// white shadow, with the colour switched before each stroke.
		DashPathEffect dpe = new DashPathEffect( new float[] {1, 3}, 1 );
		mPaintLine.setPathEffect(dpe);
		mPaintLine2 		= new Paint();
		mPaintLine2.setStrokeWidth(1);
		mPaintLine2.setColor(COLOR_LINE1);
	
		mW = w;
		mWD = mDrawableBuy.getMinimumWidth();
		mHD = mDrawableBuy.getMinimumHeight();
		// ascent() is negative, so subtracting it adds the text height above the baseline; with
		// ascent -11 and descent 3 a line is 5+11+3=19 pixels.
		mHR 				= (int) (PADDING_Y - mPaintValue.ascent() + mPaintValue.descent());
		mHR1 				= (int) (PADDING_Y - mPaintSymbol.ascent() + mPaintSymbol.descent());
		// Header, four value lines (three field lines plus the time line) and three paddings: with
		// mHR1 24 and mHR 19 the row is 24+76+15=115.
		mH = mHR1 + 4 * mHR + PADDING_Y*3;
		// Each mXC is a cumulative right edge at 31%, 64% and 100% of the width, each truncated;
		// for w=480 they are 148, 306 and 478.
		mXC1 = (int) (mW*0.31);
		mXC2 = (int) (mW*0.33) + mXC1;
		mXC3 = (int) (mW*0.36) + mXC2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int x,y,w;
		
		// Colour is reset before each grey stroke because the previous pair of strokes left the
		// shared paint white.
		mPaintLine.setColor(COLOR_LINE);
		canvas.drawLine(mXC1, 0, mXC1, mH, mPaintLine);
		mPaintLine.setColor(COLOR_LINE_SHADOW);
		canvas.drawLine(mXC1 + 1, 0, mXC1 + 1, mH, mPaintLine);
		
		// Separator just below the header; the second vertical line starts here so it stays out of
		// the header, where the profit caption and amount straddle it.
		y = mHR1 + PADDING_Y; 
		mPaintLine.setColor(COLOR_LINE);
		canvas.drawLine(PADDING_X, y, mXC3 - PADDING_X, y, mPaintLine);
		mPaintLine.setColor(COLOR_LINE_SHADOW);
		canvas.drawLine(PADDING_X, y+1, mXC3 - PADDING_X, y+1, mPaintLine);
		
		mPaintLine.setColor(COLOR_LINE);
		canvas.drawLine(mXC2, y, mXC2, mH, mPaintLine);
		mPaintLine.setColor(COLOR_LINE_SHADOW);
		canvas.drawLine(mXC2 + 1, y, mXC2 + 1, mH, mPaintLine);
		
		// Closes the three field lines, leaving the last line for the open and close times.
		y += 3*mHR + PADDING_Y; 
		mPaintLine.setColor(COLOR_LINE);
		canvas.drawLine(PADDING_X, y, mXC3 - PADDING_X, y, mPaintLine);
		mPaintLine.setColor(COLOR_LINE_SHADOW);
		canvas.drawLine(PADDING_X, y+1, mXC3 - PADDING_X, y+1, mPaintLine);
		
		x = PADDING_X;
		// Baseline of the first field line, found as that line's bottom minus the value descent;
		// captions and values share one baseline per line.
		y = mHR1 + PADDING_Y + mHR - (int) mPaintValue.descent();
		canvas.drawText(Strings.get(R.string.Field_Type), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_Order_ABR), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_Volume), x, y, mPaintCaption);
		x = mXC1 + PADDING_X;
		y = mHR1 + PADDING_Y + mHR - (int) mPaintValue.descent();
		canvas.drawText(Strings.get(R.string.Field_Price), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_SL), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_TP), x, y, mPaintCaption);
		x = mXC2 + PADDING_X;
		y = mHR1 + PADDING_Y + mHR - (int) mPaintValue.descent();
		// The third column repeats the Price caption; its value is the close price, while the
		// second column shows the open price.
		canvas.drawText(Strings.get(R.string.Field_Price), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_Swap), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_Commission), x, y, mPaintCaption);
		 
		
		// Everything below needs a record; without one, no icon, values or bottom separator are
		// drawn.
		if(mTradeRecord != null){
			String cmd = Strings.getTradeCmd(mTradeRecord); 
			String order = mTradeRecord.order + "";
			String volume = FormatUtil.formatNumber(mTradeRecord.volume, 2, false);
			String open_price = mTradeRecord.open_price_string;
			String sl = FormatUtil.formatNumber(mTradeRecord.sl, mDigits, false);
			String tp = FormatUtil.formatNumber(mTradeRecord.tp, mDigits, false);						
			String close_price = mTradeRecord.close_price_string;
			
			String profit;
			String swap;
			String comm;

			// Account currency is compared case-insensitively: JPY amounts show no decimals, all
			// others show two.
			if(!Model.instance().getSymbolsBox().getCurrency().equalsIgnoreCase("JPY")){
				profit = FormatUtil.formatNumber(mTradeRecord.profit, 2, true);
				swap = FormatUtil.formatNumber(mTradeRecord.storage,2, true);
				comm = FormatUtil.formatNumber(mTradeRecord.commission, 2, true);
			}else{
				profit = FormatUtil.formatNumber(mTradeRecord.profit, 0, true);
				swap = FormatUtil.formatNumber(mTradeRecord.storage, 0, true);
				comm = FormatUtil.formatNumber(mTradeRecord.commission, 0, true);  
			}
			
			// Formats with the default locale and time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			String open_time = sdf.format(mTradeRecord.open_time);
			String close_time = sdf.format(mTradeRecord.close_time);
			
			// Even cmd values get the buy icon, odd ones the sell icon; both are sized from the
			// buy icon's minimum size.
			Drawable d = (mTradeRecord.cmd % 2 == 0) ? mDrawableBuy : mDrawableSell;
			x = PADDING_X;
			// Centres the icon vertically in the header band of height mHR1+PADDING_Y; a band of
			// 29 and an icon of 20 give a top of 4.
			y = (mHR1 + PADDING_Y - mHD)/2;
			d.setBounds(x, y, x+ mWD, y+ mHD);
			d.draw(canvas);
			
			x = PADDING_X + mWD + PADDING_X;
			// Header baseline is the bottom of the header line minus the symbol descent; the
			// profit caption and amount reuse this y.
			y = mHR1  - (int) mPaintSymbol.descent() ;
			canvas.drawText(mTradeRecord.symbol, x,y, mPaintSymbol);
	
			w = (int) mPaintCaption.measureText(Strings.get(R.string.Field_Profit));
			// Right-aligned: the text ends PADDING_X before the column edge, so it starts at the
			// edge minus the padding minus its measured width.
			x = mXC2 - PADDING_X - w;
			canvas.drawText(Strings.get(R.string.Field_Profit), x,y, mPaintCaption);
			
			
			// Zero profit counts as up and is drawn green.
			Paint p = (mTradeRecord.profit < 0.0) ? mPaintProfitDown : mPaintProfitUp; 	
			w = (int) p.measureText(profit);
			x = mXC3 - PADDING_X - w;
			canvas.drawText(profit, x, y, p);
			w = (int) mPaintValue.measureText(cmd);
			x = mXC1 - PADDING_X - w;
			y = mHR1 + PADDING_Y + mHR - (int) mPaintValue.descent();
			canvas.drawText(cmd, x, y, mPaintValue);
			w = (int) mPaintValue.measureText(order);
			x = mXC1 - PADDING_X - w;
			y += mHR;
			canvas.drawText(order, x, y, mPaintValue);
			
			w = (int) mPaintValue.measureText(volume);
			x = mXC1 - PADDING_X - w;
			y += mHR;
			canvas.drawText(volume, x, y, mPaintValue);
			
			w = (int) mPaintValue.measureText(open_price);
			x = mXC2 - PADDING_X - w;
			y = mHR1 + PADDING_Y + mHR - (int) mPaintValue.descent();
			canvas.drawText(open_price, x, y, mPaintValue);
			w = (int) mPaintValue.measureText(sl);
			x = mXC2 - PADDING_X - w;
			y += mHR;
			canvas.drawText(sl, x, y, mPaintValue);
			w = (int) mPaintValue.measureText(tp);
			x = mXC2 - PADDING_X - w;
			y += mHR;
			canvas.drawText(tp, x, y, mPaintValue);
			
			w = (int) mPaintValue.measureText(close_price);
			x = mXC3 - PADDING_X - w;
			y = mHR1 + PADDING_Y + mHR - (int) mPaintValue.descent();
			canvas.drawText(close_price, x, y, mPaintValue);
			w = (int) mPaintValue.measureText(swap);
			x = mXC3 - PADDING_X - w;
			y += mHR;
			canvas.drawText(swap, x, y, mPaintValue);
			w = (int) mPaintValue.measureText(comm);
			x = mXC3 - PADDING_X - w;
			y += mHR;
			canvas.drawText(comm, x, y, mPaintValue);
			
			w = (int) mPaintValue.measureText(open_time);
			x = mXC2 - PADDING_X - w;
			// Fifth line, one extra padding below the lower separator; the open time sits under
			// the second column and the close time under the third, matching the two Price
			// captions.
			y = mHR1 + PADDING_Y + mHR*4 + PADDING_Y - (int) mPaintValue.descent();
			canvas.drawText(open_time, x, y, mPaintValue);
			w = (int) mPaintValue.measureText(close_time);
			x = mXC3 - PADDING_X - w;
			canvas.drawText(close_time, x, y, mPaintValue);
			
			
			// bottom separator
			canvas.drawLine(0, mH-1, mW, mH-1, mPaintLine2);
		}
	}
}
