/*
 * Custom-drawn list row that shows one symbol's quote: its name, the spread, a direction arrow,
 * bid and ask prices split into three text sizes, the last tick time, and min and max. The
 * constructor scales the font sizes by screen density. The first onMeasure calls setStatic, which
 * builds the paints and drawables and computes every coordinate once from the measured width. set
 * stores the data and requests a redraw. onDraw only reads those precomputed positions and the
 * current tick, so setStatic must have run before any drawing.
 */
package com.dorvovik.ui.lists;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import client.info.R;

import com.dorvovik.model.Strings;
import com.dorvovik.model.records.SymbolInfo;
import com.dorvovik.model.records.TickData;
import com.dorvovik.utils.StringUtil;

import java.util.Date;

public class RatesRowSymbol extends View {
	
	/**
	 * Raw pixel offsets; unlike the text sizes, they are not multiplied by density.
	 */
	private final int PADDING_X = 5;
	private final int PADDING_Y = 5;
	
	/**
	 * The constructor multiplies each size by density exactly once, so none must be scaled again;
	 * with density 2, TEXT_SIZE_VALUE2 becomes 60 px.
	 */
	private float TEXT_SIZE_SYMBOL = 16.0f;
	private float TEXT_SIZE_CAPTION = 10.0f;
	private float TEXT_SIZE_VALUE = 16.0f;
	private float TEXT_SIZE_VALUE2 = 30.0f;
	private float TEXT_SIZE_VALUE3 = 12.0f;

	private final int COLOR_SYMBOL = 0xFF444444;
	private final int COLOR_CAPTION = 0xFF858585;
	private final int COLOR_VALUE = 0xFF444444;
	private final int COLOR_VALUE_UP = 0xFF0000CC;
	private final int COLOR_VALUE_DOWN = 0xFFCC0000;
	private final int COLOR_LINE1 = 0xFFBFBFBD;
	private final int COLOR_LINE2 = 0xFFF2F2F1;
	
	/**
	 * Right edges of the three columns, set in setStatic; bid is right-aligned to mXC2 and ask to
	 * mXC3.
	 */
	private int mXC1;
	private int mXC2;
	private int mXC3;

	private Paint mPaintSymbol;
	private Paint mPaintCaption;
	private Paint mPaintValue;
	private Paint mPaintValueUp;
	private Paint mPaintValueDown;
	private Paint mPaintLine;
	
	private float mDensity = 1;
	private Drawable mDrawableUp;
	private Drawable mDrawableDown;
	
	private int mW;	// Ширина вида.
	private int mH;	// Высота вида.
	private int mWD;// Ширина картинки.
	private int mHD;// Высота картинки.
	private int mHR; // Высота цены bid.
	
	private int mSymbolX = 0;
	private int mSymbolY = 0;
	
	private int mSpreadY = 0;
	private int mSpreadValueX = 0;
	
	private int mArrowX = 0;
	private int mArrowY = 0;
	private int mArrowRight = 0;
	private int mArrowBottom = 0;
	
	private int mBidY1 = 0;
	private int mBidY2 = 0;
	
	private int mLastUpdateY = 0;
	
	private String mSymbol;
	private TickData mTickData;
	private boolean mIsLast = false;
	
	private SymbolInfo mSymbolInfo;
	
	/**
	 * Row height before density scaling; with density 2 the view is 100 px tall.
	 */
	private final int cellHeight = 50;
	
	public RatesRowSymbol(Context context, boolean isLast) {
		super(context);
		mIsLast = isLast;
		
		// Определение масштаба.
		try {
			// If the density can't be read, mDensity stays 1 and all sizes stay unscaled.
			mDensity = context.getResources().getDisplayMetrics().density;
		} catch (Exception ex) {
			Log.e("RatesRowSybol: ", "Can't get pixel density!");
		}
		mH = (int) (cellHeight * mDensity);
		
		// Масштабирование шрифтов.
		TEXT_SIZE_SYMBOL *= mDensity;
		TEXT_SIZE_CAPTION *= mDensity;
		TEXT_SIZE_VALUE *= mDensity;
		TEXT_SIZE_VALUE2 *= mDensity;
		TEXT_SIZE_VALUE3 *= mDensity;
	}

	/**********************************************
	 * Устанавливает значения виджета. 
	 */
	public void set(String symbol, TickData tickData, boolean isLast, SymbolInfo si) {
		// A null symbol draws nothing, and a null tick draws only the symbol and the divider; si
		// is used to format the prices and the spread.
		mSymbol = symbol;
		mTickData = tickData;
		mIsLast = isLast;
		mSymbolInfo = si;
		this.invalidate();
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Layout is computed only on the first measure pass, so that pass's width fixes every
		// position for the life of the view; the height is always mH.
		if (!mStaticReady) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			this.setStatic(getContext(), width);
			mStaticReady = true;
		}
		setMeasuredDimension(mW, mH);
    }
    
	private boolean mStaticReady = false;
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (mSymbol == null)
        	return;
        
        canvas.drawText(mSymbol, mSymbolX, mSymbolY, mPaintSymbol);
        
        // Тень.
        if (!mIsLast) {
        	// Two one-pixel lines at the bottom edge, darker above lighter, separate this row from
        	// the next; the last row omits them.
        	mPaintLine.setColor(COLOR_LINE1);
        	canvas.drawLine(0, mH - 2, mW, mH - 2, mPaintLine);
        	mPaintLine.setColor(COLOR_LINE2);
        	canvas.drawLine(0, mH - 1, mW, mH - 1, mPaintLine);
        }
        
        if (mTickData == null)
        	return;

        // Спред и направление.
        canvas.drawText(Strings.get(R.string.Field_Spread), mSymbolX, mSpreadY, mPaintCaption);
        String spread = calculateSpread();
        canvas.drawText(spread, mSpreadValueX, mSpreadY, mPaintCaption);
        
        Drawable drawable;
        Paint paintValue;
        // Direction 0 selects the down arrow and red prices; any other value selects the up arrow
        // and blue prices.
        if (mTickData.direction == 0) {
        	drawable = mDrawableDown;
        } else {
        	drawable = mDrawableUp;
        }
		// Both arrows use bounds computed from the up drawable's minimum size.
		drawable.setBounds(mArrowX, mArrowY, mArrowRight, mArrowBottom);
        drawable.draw(canvas);
        
        if (mTickData.direction == 0) {
        	paintValue = mPaintValueDown;
        } else {
        	paintValue = mPaintValueUp;
        }
		// This paint is shared and changed in place, so its text size must be set before each
		// measureText below.
		paintValue.setTypeface(Typeface.DEFAULT_BOLD);
		
        // The price comes back in three parts, drawn right to left from the column edge: part 2
        // small and raised at mBidY1, then part 1 large and part 0 normal, both on mBidY2. bidXSub
        // accumulates the width drawn so far, so each part's x is the column edge minus that
        // running total.
        String[] bidArr = StringUtil.formatPriceString(mTickData.bid, mSymbolInfo);
        paintValue.setTextSize(TEXT_SIZE_VALUE3);
        int bidXSub = PADDING_X + (int) paintValue.measureText(bidArr[2]);
        int bidX = mXC2 - bidXSub;
        canvas.drawText(bidArr[2], bidX, mBidY1, paintValue);
        
        paintValue.setTextSize(TEXT_SIZE_VALUE2);
        bidXSub += (int) paintValue.measureText(bidArr[1]);
        bidX = mXC2 - bidXSub;
        canvas.drawText(bidArr[1], bidX, mBidY2, paintValue);
        paintValue.setTextSize(TEXT_SIZE_VALUE);
        bidXSub += (int) paintValue.measureText(bidArr[0]);
        bidX = mXC2 - bidXSub;
        canvas.drawText(bidArr[0], bidX, mBidY2, paintValue);

        // Same three-part layout for ask, right-aligned to mXC3 instead.
        String[] askArr = StringUtil.formatPriceString(mTickData.ask, mSymbolInfo);
        paintValue.setTextSize(TEXT_SIZE_VALUE3);
        int askXSub = PADDING_X + (int) paintValue.measureText(askArr[2]);
        int askX = mXC3 - askXSub;
        canvas.drawText(askArr[2], askX, mBidY1, paintValue);
        
        paintValue.setTextSize(TEXT_SIZE_VALUE2);
        askXSub += (int) paintValue.measureText(askArr[1]);
        askX = mXC3 - askXSub;
        canvas.drawText(askArr[1], askX, mBidY2, paintValue);
        paintValue.setTextSize(TEXT_SIZE_VALUE);
        askXSub += (int) paintValue.measureText(askArr[0]);
        askX = mXC3 - askXSub;
        canvas.drawText(askArr[0], askX, mBidY2, paintValue);
        
        Date lastTickTime = mTickData.lastUpdate;
        // Time of the last tick as hours, minutes and seconds.
        CharSequence tickTime = DateFormat.format("kk:mm:ss", lastTickTime);
        canvas.drawText(tickTime.toString(), mSymbolX, mLastUpdateY, mPaintCaption);
        
        // The min value is right-aligned to mXC2 minus PADDING_X, and its label sits 5 px further
        // left; max repeats this against mXC3.
        int minX = PADDING_X + (int) mPaintCaption.measureText(mTickData.min);
        minX = mXC2 - minX;
        canvas.drawText(mTickData.min, minX, mLastUpdateY, mPaintCaption);
        minX -= 5 + (int) mPaintCaption.measureText(Strings.get(R.string.Field_Min));
        canvas.drawText(Strings.get(R.string.Field_Min), minX, mLastUpdateY, mPaintCaption);

        int maxX = PADDING_X + (int) mPaintCaption.measureText(mTickData.max);
        maxX = mXC3 - maxX;
        canvas.drawText(mTickData.max, maxX, mLastUpdateY, mPaintCaption);
        maxX -= 5 + (int) mPaintCaption.measureText(Strings.get(R.string.Field_Max));
        canvas.drawText(Strings.get(R.string.Field_Max), maxX, mLastUpdateY, mPaintCaption);
	}
	
    /**
     * Every coordinate is derived from width and the density-scaled sizes. Example with density 2
     * and width 480: the columns end at 144, 312 and 480; mHR is 60 − 5 = 55; the large-price
     * baseline mBidY2 is 60; the small part's baseline mBidY1 is 55 − 24 + 5 − 1 = 35; and the
     * time row's baseline is 55 + 5 + 20 + 3 = 83.
     */
    private void setStatic(Context context, int width ) {
		mDrawableUp = context.getResources().getDrawable(R.drawable.up_blue);
		mDrawableDown = context.getResources().getDrawable(R.drawable.down_red);
		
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

		mPaintValueUp = new Paint(mPaintValue);
		mPaintValueUp.setColor(COLOR_VALUE_UP);
		
		mPaintValueDown = new Paint(mPaintValue);
		mPaintValueDown.setColor(COLOR_VALUE_DOWN);
		
		mPaintLine = new Paint();
		mPaintLine.setStrokeWidth(1f);
		mPaintLine.setColor(COLOR_LINE1);
		
		// Основное.
		mW = width;												// Ширина виджета.
		mWD = mDrawableUp.getMinimumWidth();					// Ширина изображения.
		mHD = mDrawableUp.getMinimumHeight();					// Высота изображения.
		
		// Центральные границы.
		mHR = (int) (TEXT_SIZE_VALUE2 - PADDING_X);
		
		mXC1 = (int) (mW * 0.3);
		mXC2 = mXC1 + (int) (mW * 0.35);
		// The shares 0.3, 0.35 and 0.35 add up to the whole width, so after truncation mXC3 lands
		// at or just inside the right edge.
		mXC3 = mXC2 + (int) (mW * 0.35);

		// Таб 1.
		mSymbolX = (int) (mWD + 14.0f * mDensity);
		// The symbol starts right of the arrow plus 14 scaled units, and its baseline is roughly
		// centred: with density 2, (100 + 32) / 2 − 6 = 60.
		mSymbolY = (int) ((mH + TEXT_SIZE_SYMBOL) / 2f - 3f * mDensity);
		
		// The spread caption sits one symbol height above that baseline: 60 − 32 + 1 = 29.
		mSpreadY = (int) (mSymbolY - TEXT_SIZE_SYMBOL + 1);
		mSpreadValueX = mSymbolX + PADDING_X + (int) mPaintCaption.measureText(Strings.get(R.string.Field_Spread));
		
		// Таб 2.
		mArrowX = PADDING_X;
		// The arrow is centred vertically, then moved up one pixel.
		mArrowY = (mH - mHD) / 2 - 1;
		mArrowRight = mArrowX + mWD;
		mArrowBottom = mArrowY + mHD;

		mBidY1 = (int) (mHR - TEXT_SIZE_VALUE3 + PADDING_X - 1);
		mBidY2 = mHR + PADDING_X;
		
		// Таб 3.
		mLastUpdateY = (int) (mHR + PADDING_X + TEXT_SIZE_CAPTION + 3);
    }
    
    /**
     * Spread in points: (ask − bid) is scaled by 10^digits and rounded. With ask 1.23456, bid
     * 1.23436 and 5 digits this gives 20; for an isExt symbol it is divided by 10 and shown as
     * 2.0. Any parse or lookup failure yields an empty string.
     */
    private String calculateSpread() {
    	String res = "";
    	
    	try {
    		double spreadD = Double.parseDouble(mTickData.ask) - Double.parseDouble(mTickData.bid);
    		spreadD *= Math.pow(10, mSymbolInfo.digits);
    		spreadD = (int) Math.round(spreadD);	// Округление до целых.
    		if (mSymbolInfo.isExt())
    			spreadD /= 10;
    		
        	res = mSymbolInfo.isExt() ? String.valueOf(spreadD) : String.valueOf((int) spreadD);
    	} catch (Exception ex) { }
    	
    	return res;
    }
}
