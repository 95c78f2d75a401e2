/*
 * Draws a tappable price tile with a fixed height of 65 dp: a caption at the top left and a price
 * split into three right-aligned pieces in different sizes. setSymbol and setPrice control how
 * getParts splits the formatted price, and onDraw places the pieces right to left from the
 * measured width. Touch and focus handling track a pressed flag and push the matching state set
 * into the background through setState. A click fires only when the finger is lifted inside the
 * view.
 */
package com.dorvovik.ui.stuff;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorvovik.utils.FormatUtil;

@SuppressWarnings("deprecation")
public class TradeButton extends View {
	
	private final int PADDING_X = 10;
	private final int PADDING_Y = 10;
	
	private int TEXT_SIZE_1 = 24;
	private int TEXT_SIZE_2 = 40;
	private int TEXT_SIZE_3 = 14;
	private int TEXT_SIZE_CAPTION = 14;
	private final int COLOR = 0xFFFFFFFF;
	
	private String mCaption = "";
	private Paint mPaint1, mPaint2, mPaint3, mPaintCaption;
	private int mDigits;
	private boolean mIsExt;
	private boolean mPressed;
	private double mPrice;
    /**
     * True while the last tracked touch lies inside the view; a release triggers a click only
     * then.
     */
    private boolean mTouchOnTop = true;
    private float mTouchX = 0, mTouchY = 0;
	private int mW, mH;
	private float mDensity = 0;

	public TradeButton(Context context) {
		super(context);
        init();
	}

	public TradeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
        init();
	}

	public TradeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init();
	}
	
	public void setSymbol(int digits, boolean isExt)
	{
		mDigits = digits;
		mIsExt = isExt;
		invalidate();
	}
	
	public void setPrice(double price)
	{
		mPrice = price;
		invalidate();
	}
	
	public void setCaption(String caption)
	{
		mCaption = caption;
		invalidate();
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if(isEnabled())
    	{
	    	// set pressed state and delegate touch event
	        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            mTouchX = event.getRawX();
	            mTouchY = event.getRawY();
	            mPressed = true;
	    		requestFocus();
	    		setState();
	        } else if (event.getAction() == MotionEvent.ACTION_UP) {
	            mPressed = false;
	            setState();
	            if (mTouchOnTop) {
	                performClick();
	            }
	            mTouchOnTop = true;
	        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
	            mPressed = false;
	            mTouchOnTop = true;
	            setState();
	        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
	            mTouchX = event.getRawX();
	            mTouchY = event.getRawY();
	            // the view's place on the screen, where the raw touch is
	            int[] location = new int[2];
	            getLocationOnScreen(location);
	            int left = location[0];
	            int top = location[1];
	            int right = left + mW;
	            int bottom = top + mH;
	            // Raw coordinates are screen-based, so they are compared with the view's screen
	            // position plus its measured size mW by mH. Leaving that box cancels the press and
	            // any click on release.
	            if (mTouchX < left || mTouchX > right || mTouchY < top || mTouchY > bottom) {
	                mPressed = false;
	                mTouchOnTop = false;
	                clearFocus();
	                setState();
	            } else{
	                mPressed = true;
	                mTouchOnTop = true;
	                setState();
	            }
	        }
    	}
        // Every touch event is consumed, even when the view is disabled.
        return true;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// get width and use specified height
    	mW = MeasureSpec.getSize(widthMeasureSpec);
    	// The height spec is ignored in favour of a fixed 65 dp, for example 130 px at density 2.
    	mH = (int)(65*mDensity);
    	
    	// call this to let superclass set its mMeasuredWidth and mMeasuredHeight values
    	setMeasuredDimension(mW, mH);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
    	
    	canvas.drawText(mCaption, PADDING_X*mDensity, (TEXT_SIZE_CAPTION + 5*mDensity), mPaintCaption);
    	
    	String[] parts = getParts();

    	// parts[2] is right-aligned 10 dp from the right edge; parts[1] and then parts[0] are
    	// placed to its left, with a 2 px gap before parts[0].
    	int textX = (int) (mW - PADDING_X*mDensity - mPaint3.measureText(parts[2]));
    	
    	// parts[2] sits raised: at density 1, mH 65 and TEXT_SIZE_2 40 put its baseline at 32,
    	// while the larger pieces share a baseline near the bottom.
    	int textY = (int) (mH - TEXT_SIZE_2 + 7*mDensity);
    	canvas.drawText(parts[2], textX, textY, mPaint3);
    	
    	textY = (int) (mH - mPaint2.descent() - 5);
    	textX = (int) (textX - mPaint2.measureText(parts[1]));
    	
    	canvas.drawText(parts[1], textX, textY, mPaint2);
    	
    	textX = (int) (textX - (mPaint1.measureText(parts[0]) + 2));
    	canvas.drawText(parts[0], textX, textY, mPaint1);
    }
    
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        setState();
    }
    
    //
    // private
    //
    
    private void init()
    {
		Resources r = getContext().getResources();
		mDensity = r.getDisplayMetrics().density;
		// Compound assignment truncates to int; at density 1.5 the sizes 24, 40 and 14 become 36,
		// 60 and 21.
		TEXT_SIZE_1 *= mDensity;
		TEXT_SIZE_2 *= mDensity; 
		TEXT_SIZE_3 *= mDensity;
		TEXT_SIZE_CAPTION *= mDensity;

		setFocusable(true);
		mDigits = 5;
		mIsExt = true;
		mPrice = 0;
		mPressed = false;
		
		mPaint1 = new Paint(); 
		mPaint1.setAntiAlias(true);
        mPaint1.setColor(COLOR);
        mPaint1.setTextSize(TEXT_SIZE_1);
        mPaint1.setTypeface(Typeface.DEFAULT_BOLD); 
    	// The copies inherit anti-aliasing, white color and bold typeface from mPaint1; only the
    	// size differs, and the caption also gets the plain typeface.
    	mPaint2 = new Paint(mPaint1);
    	mPaint2.setTextSize(TEXT_SIZE_2);
    	mPaint3 = new Paint(mPaint1);
    	mPaint3.setTextSize(TEXT_SIZE_3);
    	mPaintCaption = new Paint(mPaint1);
    	mPaintCaption.setTextSize(TEXT_SIZE_CAPTION);
    	mPaintCaption.setTypeface(Typeface.DEFAULT); 
    }
    
	private void setState() {
        Drawable bg = getBackground();
        if (bg != null) {
            // A pressed view gets the pressed-and-focused set whether or not it holds focus;
            // otherwise focus decides between the focused set and the plain enabled set.
            if (mPressed && isFocused()) {
            	bg.setState(PRESSED_FOCUSED_STATE_SET);
            } else if (mPressed) {
            	bg.setState(PRESSED_FOCUSED_STATE_SET);
            } else if (isFocused()) {
            	bg.setState(FOCUSED_STATE_SET);
            } else {
            	bg.setState(ENABLED_STATE_SET);
            }
        }
	}
	
	private String[] getParts()
	{
		String[] parts = new String[3];
		
        String price = FormatUtil.formatNumber(mPrice, mDigits, false);
		int len = price.length();

		// With 3 or more digits and the extended flag, the last three characters split into two
		// large and one small; a formatted 1.23456 gives 1.23, 45 and 6. The string needs at least
		// three characters here.
		if (mDigits >= 3 && mIsExt)
		{
			parts[0] = price.substring(0, len-3);
			parts[1] = price.substring(len-3, len-1);
			parts[2] = price.substring(len-1, len);
		}
		else
		{
			// Two or more digits without the extended flag give a large last pair and no small
			// part, for example 1.234 and 56, which needs at least two characters.
			if (mDigits >= 2)
			{
				parts[0] = price.substring(0, len-2);
				parts[1] = price.substring(len-2, len);
				parts[2] = "";
			}
			else
			{
				parts[0] = price;
				parts[1] = "";
				parts[2] = "";
			}
		}

		return parts;
	}
}
