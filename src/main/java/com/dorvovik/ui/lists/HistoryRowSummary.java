/*
 * Draws the totals row at the end of the history list as a two-by-two grid. Deposit and credit are
 * on the left, withdrawal and profit on the right, and each grid cell holds a caption followed by
 * a right-aligned value. The first onMeasure runs setStatic with the measured width to build the
 * paints and compute row and column sizes. After that, set only stores the four totals and
 * invalidates the view. Profit is coloured green or red by its sign, and amounts lose their
 * decimals when the account currency is JPY.
 */
package com.dorvovik.ui.lists;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.Strings;
import com.dorvovik.utils.FormatUtil;

public class HistoryRowSummary extends View
{
	// Static fields
	private final int PADDING_X = 5;
	private final int PADDING_Y = 5;
	
	private int TEXT_SIZE_CAPTION = 12;
	private int TEXT_SIZE_VALUE = 16;
	
	private final int COLOR_CAPTION = 0xFF999999;
	private final int COLOR_VALUE = Color.DKGRAY;
	private final int COLOR_PROFIT_UP = 0xFF00CC00;
	private final int COLOR_PROFIT_DOWN = 0xFFCC0000;
	private final int COLOR_LINE = 0xFF999999;
	private final int COLOR_LINE1 = 0xFFBFBFBD;
	private final int COLOR_LINE_SHADOW = 0xFFFFFFFF;
	
	// Static fields assigned in runtime
	private Paint mPaintCaption;
	private Paint mPaintValue;
	private Paint mPaintProfitUp;
	private Paint mPaintProfitDown;
	private Paint mPaintLine, mPaintLine2;
	private int mW, mH, mHR, mXC1, mXC2;
	/**
	 * Totals are passed in by set; withdrawal arrives as a negative sum, as the adapter
	 * accumulates it.
	 */
	private double mDeposit, mWithdrawal, mCredit, mPL;
	
	private boolean mStaticReady = false;
	
	public HistoryRowSummary(Context context)
	{
		super(context);
	}
	
	public void set(double deposit, double withdrawal, double credit, double pl)
	{
		this.mDeposit = deposit;
		this.mWithdrawal = withdrawal;
		this.mCredit = credit;
		this.mPL = pl;
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The layout is computed once on the first measure; the flag also keeps setStatic from
		// scaling the text sizes again.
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
		int x, y, w;
		super.onDraw(canvas);
		
		//draw separator line
		mPaintLine.setColor(COLOR_LINE);
		// Dashed vertical divider at the half-width column edge, with a white line one pixel to
		// the right as a shadow.
		canvas.drawLine(mXC1, 0, mXC1, mH, mPaintLine);
		mPaintLine.setColor(COLOR_LINE_SHADOW);
		canvas.drawLine(mXC1 + 1, 0, mXC1 + 1, mH, mPaintLine);
		
		mPaintLine.setColor(COLOR_LINE);
		// Horizontal divider between the two text rows, spanning both columns.
		y = (mHR * 2) + PADDING_Y;
		canvas.drawLine(PADDING_X, y, mXC2 - PADDING_X, y, mPaintLine);
		mPaintLine.setColor(COLOR_LINE_SHADOW);
		canvas.drawLine(PADDING_X, y + 1, mXC2 - PADDING_X, y + 1, mPaintLine);
		
		x = PADDING_X;
		// The first row's baseline sits two row heights down, raised by the value font's descent.
		// Captions and values share this baseline, and the second row is 2 * mHR + PADDING_Y
		// lower.
		y = mHR * 2 - (int)(mPaintValue.descent());
		canvas.drawText(Strings.get(R.string.Field_Deposit), x, y, mPaintCaption);
		y += (mHR * 2) + PADDING_Y;
		canvas.drawText(Strings.get(R.string.Field_Credit), x, y, mPaintCaption);
 
		x = mXC1 + PADDING_X;
		y = mHR * 2 - (int)(mPaintValue.descent());
		canvas.drawText(Strings.get(R.string.Field_Withdrawal), x, y, mPaintCaption);
		y += (mHR * 2) + PADDING_Y;
		canvas.drawText(Strings.get(R.string.Field_Profit), x, y, mPaintCaption);
		
		String deposit,credit,withdrawal,profit;
		
		// JPY amounts are shown with no decimals and all other currencies with two, for example
		// 1234.5 becomes 1,235 or 1,234.50, depending on FormatUtil's grouping.
		if(!Model.instance().getSymbolsBox().getCurrency().equalsIgnoreCase("JPY"))
		{
			deposit = FormatUtil.formatNumber(mDeposit, 2, true);
			credit = FormatUtil.formatNumber(mCredit, 2, true);
			withdrawal = FormatUtil.formatNumber(mWithdrawal, 2, true);
			profit = FormatUtil.formatNumber(mPL, 2, true);
		}
		else
		{
			deposit = FormatUtil.formatNumber(mDeposit, 0, true);
			credit = FormatUtil.formatNumber(mCredit, 0, true);
			withdrawal = FormatUtil.formatNumber(mWithdrawal, 0, true);
			profit = FormatUtil.formatNumber(mPL, 0, true);
		}
		
		w = (int)mPaintValue.measureText(deposit);
		x = mXC1 - PADDING_X - w;
		y = mHR * 2 - (int)(mPaintValue.descent());
		canvas.drawText(deposit, x, y, mPaintValue);
		
		w = (int)mPaintValue.measureText(credit);
		x = mXC1 - PADDING_X - w;
		y += (mHR * 2) + PADDING_Y;
		canvas.drawText(credit, x, y, mPaintValue);

		w = (int)mPaintValue.measureText(withdrawal);
		x = mXC2 - PADDING_X - w;
		y = mHR * 2 - (int)(mPaintValue.descent());
		canvas.drawText(withdrawal, x, y, mPaintValue);
		
		// Only a strictly negative total is red, so a profit of exactly zero is drawn in green.
		Paint p = mPL<0 ? mPaintProfitDown : mPaintProfitUp;
		w = (int)p.measureText(profit);
		x = mXC2 - PADDING_X - w;
		y += (mHR * 2) + PADDING_Y;
		canvas.drawText(profit, x, y, p);
		
		canvas.drawLine(0, mH - 1, mW, mH - 1, mPaintLine2);
	}
	
	private void setStatic(Context context, int w)
	{
        float density = context.getResources().getDisplayMetrics().density;

        TEXT_SIZE_CAPTION = (int)(TEXT_SIZE_CAPTION * density);
        TEXT_SIZE_VALUE = (int)(TEXT_SIZE_VALUE * density);
        
		mPaintCaption = new Paint();
		mPaintCaption.setAntiAlias(true);
		mPaintCaption.setColor(COLOR_CAPTION);
		mPaintCaption.setTextSize(TEXT_SIZE_CAPTION);

		mPaintValue = new Paint(mPaintCaption);
		mPaintValue.setColor(COLOR_VALUE);
		mPaintValue.setTextSize(TEXT_SIZE_VALUE);
		
		mPaintProfitUp = new Paint(mPaintValue);
		mPaintProfitUp.setColor(COLOR_PROFIT_UP);

		mPaintProfitDown = new Paint(mPaintValue);
		mPaintProfitDown.setColor(COLOR_PROFIT_DOWN);
		
		mPaintLine = new Paint();
		mPaintLine.setStrokeWidth(1);
		mPaintLine.setColor(COLOR_LINE);
		DashPathEffect dpe = new DashPathEffect(new float[] { 1, 3 }, 1);
		mPaintLine.setPathEffect(dpe);

		mPaintLine2 = new Paint();
		mPaintLine2.setStrokeWidth(1);
		mPaintLine2.setColor(COLOR_LINE1);
		
		mW = w;
		// Ascent is negative, so mHR is padding plus the value text height. With mHR = 30, the row
		// is 4 * 30 + 10 = 130 high.
		mHR = (int)(PADDING_Y - mPaintValue.ascent() + mPaintValue.descent());
		mH = (mHR * 4) + (PADDING_Y * 2);
		
		// Both column edges come from half the width: for a width of 720, mXC1 is 360 and mXC2 is
		// 720.
		mXC1 = (int)(mW * 0.5);
		mXC2 = (int)(mW * 0.5) + mXC1;
	}
}
