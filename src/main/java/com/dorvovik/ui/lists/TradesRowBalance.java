/*
 * Draws a fixed four-row account summary panel: account, profit, balance and equity in a left
 * column, and credit, margin, free margin and margin level in a right column. Callers push raw
 * numbers through set, which only stores them and requests a redraw. All derived figures and
 * formatting are computed in onDraw. The first onMeasure after the one-argument constructor calls
 * setStatic, which scales text sizes by density, builds the paints and fixes the width, row height
 * and column x-coordinates that onDraw relies on. Profit colour, decimal places and "N/A"
 * placeholders depend on global Model state read at draw time.
 */
package com.dorvovik.ui.lists;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import client.info.R;

import com.dorvovik.model.Model;
import com.dorvovik.model.SettingsBox;
import com.dorvovik.model.Strings;
import com.dorvovik.utils.FormatUtil;

public class TradesRowBalance extends View {

	private String mAccount;
	private double mBalance;
	private double mProfit;
	private double mCredit;
	private double mMargin;
	/**
	 * Compared against the SettingsBox MARGIN_* constants in onDraw to decide how much profit
	 * counts toward free margin; any other value counts none of it.
	 */
	private int mMarginMode;
	
	private final int PADDING_X = 5; 
	/**
	 * Nine density-independent pixels converted to pixels at construction; it pads each row's
	 * height in setStatic, and the same 9 dp is where the vertical divider starts in onDraw.
	 */
	private final int PADDING_Y = Math.round(9*getContext().getResources().getDisplayMetrics().density);
	private final int TEXT_Y_OFFSET = Math.round(5*getContext().getResources().getDisplayMetrics().density);
	/**
	 * These start in unscaled units and are overwritten with pixel sizes by setStatic, so they
	 * cannot be final and must be scaled only once.
	 */
	private int TEXT_SIZE_CAPTION = 12;
	private int TEXT_SIZE_VALUE_1 = 14;
	private int TEXT_SIZE_VALUE_2 = 12;
	private final int COLOR_CAPTION = 0xFF999999;
    private final int COLOR_VALUE = 0xFF444444;
    private final int COLOR_PROFIT_UP = 0xFF00CC00;
    private final int COLOR_PROFIT_DOWN = 0xFFCC0000;
    private final int COLOR_PROFIT_POINTS = 0xFF0000CC;
    private final int COLOR_LINE = 0xFF999999;
    private final int COLOR_LINE_SHADOW = 0xFFFFFFFF;
	
    private Paint mPaintCaption;
    private Paint mPaintValue1;
    private Paint mPaintValue2;
    private Paint mPaintProfitUp;
    private Paint mPaintProfitDown;
    private Paint mPaintPoints;
    private Paint mPaintLine;
    private Paint mPaintLine2;
    
    /**
     * The one-argument constructor clears this so the next onMeasure runs setStatic once and sets
     * it back.
     */
    private boolean mStaticReady = true;
    
    private int mXC1; //x-coordinate of separator
    private int mXC2; //x-coordinate of separator
    private int mW; //width of view
    private int mHR; //height of one row
    private int mH; //height of view

    /**
     * Decoded for their heights, which set the bottom edge of the nine-patch bounds in onDraw.
     */
    private Bitmap bmpLine = BitmapFactory.decodeResource(getResources(), R.drawable.row_header_clear22);
    private Bitmap bmpShadow = BitmapFactory.decodeResource(getResources(), R.drawable.row_header_shadow);
    private NinePatchDrawable linePatch;
    private NinePatchDrawable shadowPatch;
	
	public TradesRowBalance(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TradesRowBalance(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TradesRowBalance(Context context) {
		super(context);
		
		// Paint and size setup waits for onMeasure, where the offered width is known.
		mStaticReady = false;
		
		linePatch = (NinePatchDrawable) getResources().getDrawable(R.drawable.row_header_clear22);
		if (linePatch != null) {
			// Raises the patch 6 dp above the top edge so only its lower part shows; onDraw
			// recomputes these bounds with the real width before each draw.
			int top = Math.round(-6 * getResources().getDisplayMetrics().density);
        	linePatch.setBounds(0, top, getWidth(), bmpLine.getHeight());
		}
		
		shadowPatch = (NinePatchDrawable) getResources().getDrawable(R.drawable.row_header_shadow);	
		if (shadowPatch != null) {
        	int top = Math.round(-16 * getResources().getDisplayMetrics().density);
        	shadowPatch.setBounds(0, top, getWidth(), bmpLine.getHeight());
        }	
	}

	@SuppressLint("DrawAllocation")
	public void set(String account, double balance, double profit, double credit, double margin, int marginMode){
		mAccount = account;
		mBalance = balance;
		mProfit = profit;
		mCredit = credit;
		mMargin = margin;
		mMarginMode = marginMode;
		
		// Only a redraw is requested, since the view's size does not depend on these values.
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!mStaticReady) {
			// The spec size is used whatever its mode, so the panel takes the full offered width;
			// the height comes from text metrics, not the spec.
			int size = MeasureSpec.getSize(widthMeasureSpec);
			setStatic(getContext(), size);
			mStaticReady = true;
		}
		// mW and mH stay zero until setStatic has run.
		setMeasuredDimension(mW, mH);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		
		// Fills the background first so each frame starts from a solid colour under the patches
		// and lines.
		canvas.drawColor(0xFFE7E3DE);
		
		int top, bottom;
		
		if (linePatch != null) {
			top = Math.round(-6 * getResources().getDisplayMetrics().density);
        	bottom = top + bmpLine.getHeight();
        	linePatch.setBounds(0, top, getWidth(), bottom);
        	linePatch.draw(canvas);
		}
				
		if (shadowPatch != null) {
        	// The shadow patch sits 16 dp up, higher than the line patch, and its height comes
        	// from its own bitmap.
        	top = Math.round(-16 * getResources().getDisplayMetrics().density);
        	bottom = top + bmpShadow.getHeight(); 
        	shadowPatch.setBounds(0, top, getWidth(), bottom);
        	shadowPatch.draw(canvas);
        }
		
		//vertical line
		int y = Math.round(9*getContext().getResources().getDisplayMetrics().density);
		mPaintLine.setColor(COLOR_LINE);
		// Each grid line is drawn twice, grey and then white one pixel lower or to the right,
		// giving an etched look with the dashed paint.
		canvas.drawLine(mXC1, y, mXC1, mH, mPaintLine);
		mPaintLine.setColor(Color.WHITE);
		canvas.drawLine(mXC1 + 1, y, mXC1 + 1, mH, mPaintLine);
		
		//horizontal lines
		int x = PADDING_X;
		// Three separators at one, two and three row heights below the 9 dp start split the four
		// rows, inset by PADDING_X at both ends.
		y += mHR;
		mPaintLine.setColor(COLOR_LINE);
		canvas.drawLine(x, y, mXC2 - x, y, mPaintLine);
		mPaintLine.setColor(Color.WHITE);
		canvas.drawLine(x, y + 1, mXC2 - x, y + 1, mPaintLine);
			
		y += mHR;
		mPaintLine.setColor(COLOR_LINE);
		canvas.drawLine(x, y, mXC2 - x, y, mPaintLine);
		mPaintLine.setColor(Color.WHITE);
		canvas.drawLine(x, y + 1, mXC2 - x, y + 1, mPaintLine);
		
		y += mHR;
		mPaintLine.setColor(COLOR_LINE);
		canvas.drawLine(x, y, mXC2 - x, y, mPaintLine);
		mPaintLine.setColor(Color.WHITE);
		canvas.drawLine(x, y + 1, mXC2 - x, y + 1, mPaintLine);
		
		//captions
		//===================================================================
        //ACCOUNT
        x = PADDING_X; y = mHR + TEXT_Y_OFFSET;
        // Each baseline is TEXT_Y_OFFSET past a row height, and each step adds one row height, so
        // a row's caption and values share a baseline.
        canvas.drawText(Strings.get(R.string.Field_Account), x, y, mPaintCaption);
        
        y += mHR;
        canvas.drawText(Strings.get(R.string.Field_Profit), x, y, mPaintCaption);
        
        y += mHR;
        canvas.drawText(Strings.get(R.string.Field_Balance), x, y, mPaintCaption);
        
        y += mHR;
        canvas.drawText(Strings.get(R.string.Field_Equity), x, y, mPaintCaption);
        
        //CREDIT
        x = mXC1 + PADDING_X; y = mHR + TEXT_Y_OFFSET;
        // Right-column captions start PADDING_X past the divider at mXC1.
        canvas.drawText(Strings.get(R.string.Field_Credit), x, y, mPaintCaption);
        
        y += mHR;
        canvas.drawText(Strings.get(R.string.Field_Margin), x, y, mPaintCaption);
        
        y += mHR;
        canvas.drawText(Strings.get(R.string.Field_Free), x, y, mPaintCaption);
        
        y += mHR;
        canvas.drawText(Strings.get(R.string.Field_Level), x, y, mPaintCaption);	
        
        //values
        if (mAccount != null) {
        	
        	// Equity always includes the full profit, while free margin counts profit according to
        	// the margin mode.
        	double equity = mBalance + mProfit + mCredit;
			double profitMayBe = 0.0;
			// Example with balance 1000, profit -50, credit 0, margin 200: MARGIN_USE_ALL and
			// MARGIN_USE_LOSS keep -50, giving free 750; MARGIN_USE_PROFIT clamps it to 0 and
			// MARGIN_DONT_USE uses 0, both giving 800.
			switch (mMarginMode) {
			case SettingsBox.MARGIN_DONT_USE: profitMayBe = 0.0; break;
			case SettingsBox.MARGIN_USE_ALL: profitMayBe = mProfit; break;
			case SettingsBox.MARGIN_USE_PROFIT: profitMayBe = Math.max(0.0, mProfit); break;
			case SettingsBox.MARGIN_USE_LOSS: profitMayBe = Math.min(0.0, mProfit); break;
			}
			double free = mBalance + profitMayBe + mCredit - mMargin;
			// Equity over margin as a percentage, e.g. 950 / 200 * 100 = 475; zero margin shows 0
			// instead of dividing by zero.
			double level = ((mMargin == 0)? 0.0 : ((mBalance + mProfit + mCredit) / mMargin * 100.0));
            
            // In points view, profit, equity, free and level show "N/A"; balance, credit and
            // margin still show numbers.
            boolean isPoints = Model.instance().isPointsView();
            String sProfit;
            String sBalance;
            String sEquity;
            String sCredit;
            String sMargin;
            String sFree;
                                	                
			// The account currency picks two decimals, or none for JPY; the level always uses two.
			if (!Model.instance().getSymbolsBox().getCurrency().equalsIgnoreCase("JPY")) {
	            sProfit = (isPoints)? "N/A" : FormatUtil.formatNumber(mProfit, 2, true);
	            sBalance = FormatUtil.formatNumber(mBalance, 2, true);
	            sEquity = (isPoints)? "N/A" : FormatUtil.formatNumber(equity, 2, true);
	            sCredit = FormatUtil.formatNumber(mCredit, 2, true);
	            sMargin = FormatUtil.formatNumber(mMargin, 2, true);
	            sFree = (isPoints)? "N/A" : FormatUtil.formatNumber(free, 2, true);
			} else {
	            sProfit = (isPoints)? "N/A" : FormatUtil.formatNumber(mProfit, 0, true);
	            sBalance = FormatUtil.formatNumber(mBalance, 0, true);
	            sEquity = (isPoints)? "N/A" : FormatUtil.formatNumber(equity, 0, true);
	            sCredit = FormatUtil.formatNumber(mCredit, 0, true);
	            sMargin = FormatUtil.formatNumber(mMargin, 0, true);
	            sFree = (isPoints)? "N/A" : FormatUtil.formatNumber(free, 0, true);
			}
            String sLevel = isPoints? "N/A" : FormatUtil.formatNumber(level, 2, false) + "%";
			
            // Used only for the profit value: points view gets the points paint, negative profit
            // the down colour, zero or more the up colour.
            Paint p = (isPoints)? mPaintPoints : ((mProfit < 0)? mPaintProfitDown : mPaintProfitUp);
            
            //ACCOUNT            
            int w = (int) mPaintValue1.measureText(mAccount);
        	// Values are right-aligned by measuring each string and ending it PADDING_X before the
        	// column edge, mXC1 on the left and mXC2 on the right.
        	x = mXC1 - PADDING_X - w;
        	y = mHR + TEXT_Y_OFFSET;
            canvas.drawText(mAccount, x, y, mPaintValue1);
            
            //PROFIT
            w = (int) p.measureText(sProfit);
        	x = mXC1 - PADDING_X - w;
        	y += mHR;
            canvas.drawText(sProfit, x, y, p);        
        
            //BALANCE
            w = (int) mPaintValue1.measureText(sBalance);
        	x = mXC1 - PADDING_X - w;
        	y += mHR;
            canvas.drawText(sBalance, x, y, mPaintValue1);
            
            //EQUITY
            w = (int) mPaintValue1.measureText(sEquity);
            x = mXC1 - PADDING_X - w;
            y += mHR;
            canvas.drawText(sEquity, x, y, mPaintValue1);
            
            //CREDIT
            w = (int) mPaintValue2.measureText(sCredit);
        	x = mXC2 - PADDING_X - w;
        	// The right column restarts at the first row's baseline.
        	y = mHR + TEXT_Y_OFFSET;
            canvas.drawText(sCredit, x, y, mPaintValue2);
            
            //MARGIN
            w = (int) mPaintValue2.measureText(sMargin);
        	x = mXC2 - PADDING_X - w;
        	y += mHR;
            canvas.drawText(sMargin, x, y, mPaintValue2);
            
            //FREE
            w = (int) mPaintValue2.measureText(sFree);
        	x = mXC2 - PADDING_X - w;
        	y += mHR;
            canvas.drawText(sFree, x, y, mPaintValue2);            
            
            //LEVEL
            w = (int) mPaintValue2.measureText(sLevel);
        	x = mXC2 - PADDING_X - w;
        	y += mHR;
            canvas.drawText(sLevel, x, y, mPaintValue2);            
            
            //separator
            canvas.drawLine(0, mH - 1, mW, mH - 1, mPaintLine2);
        }

	}
	
	/**
	 * Runs once per instance from onMeasure; it multiplies the text size fields in place, so a
	 * second call would scale them again.
	 */
	private void setStatic(Context context, int w) {
		
		float density = context.getResources().getDisplayMetrics().density;
		TEXT_SIZE_CAPTION = (int)(TEXT_SIZE_CAPTION * density);
		TEXT_SIZE_VALUE_1 = (int)(TEXT_SIZE_VALUE_1 * density);
		TEXT_SIZE_VALUE_2 = (int)(TEXT_SIZE_VALUE_2 * density);
		
		mPaintCaption = new Paint();
    	mPaintCaption.setAntiAlias(true);
    	mPaintCaption.setColor(COLOR_CAPTION);
    	mPaintCaption.setTextSize(TEXT_SIZE_CAPTION);
    	
    	// Copying the caption paint inherits anti-aliasing; the profit and points paints copy
    	// mPaintValue1 so they share its larger text size.
    	mPaintValue1 = new Paint(mPaintCaption);
    	mPaintValue1.setColor(COLOR_VALUE);
    	mPaintValue1.setTextSize(TEXT_SIZE_VALUE_1);
    	
    	mPaintValue2 = new Paint(mPaintValue1);
    	mPaintValue2.setTextSize(TEXT_SIZE_VALUE_2);
    	
    	mPaintProfitUp = new Paint(mPaintValue1);
        mPaintProfitUp.setColor(COLOR_PROFIT_UP);
        
        mPaintProfitDown = new Paint(mPaintValue1);
        mPaintProfitDown.setColor(COLOR_PROFIT_DOWN);
        
        mPaintPoints = new Paint(mPaintValue1);
        mPaintPoints.setColor(COLOR_VALUE);
        
        mPaintLine = new Paint();
		mPaintLine.setStrokeWidth(1);
        mPaintLine.setColor(COLOR_LINE);
        // Every grid line draws 1 pixel on and 3 off, starting at phase 1.
        DashPathEffect dpe = new DashPathEffect(new float[] {1, 3}, 1);
        mPaintLine.setPathEffect(dpe); 

        mPaintLine2 = new Paint();
		mPaintLine2.setStrokeWidth(1);
        mPaintLine2.setColor(0xFF888888);
        
        //sizes
        mW = w; 
    	// Row height is the padding plus the ascent-to-descent span of the larger value font;
    	// ascent is negative, hence the subtraction. If ascent is -13 and descent 4 at density 1,
    	// mHR = 9 + 13 + 4 = 26 and mH = 4 * 26 + 4 + 9 = 117.
    	mHR = (int) (PADDING_Y - mPaintValue1.ascent() + mPaintValue1.descent());
    	mH = (int) (4 * mHR + mPaintValue1.descent() + PADDING_Y);
    	// The divider sits at 64% of the width and the right column ends 36% of the width later,
    	// so w = 1000 gives roughly 640 and 1000; truncation can leave mXC2 a pixel short.
    	mXC1 = (int) (mW * 0.64);
    	mXC2 = (int) (mW * 0.36) + mXC1;
    	
	}
	
}
