/*
 * Draws one balance-transaction row of a history list as a custom View, using the same
 * measure-once metrics and column grid as the trade row. set() stores the record and invalidates,
 * and the first onMeasure builds paints and sizes from the offered width. onDraw paints the grid
 * and the Time and Order captions. When a record is present it then adds the capitalised command,
 * the signed amount, a deposit or withdrawal label, and the time and order values.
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

public  class HistoryRowTransaction  extends View{

	/**
	 * Null until set() is called; while null, onDraw paints only the grid and captions.
	 */
	private TradeRecord mTradeRecord ;
	private final int PADDING_X = 5;
	private final int PADDING_Y = 5;
	
	/**
	 * Sizes in density-independent units, overwritten with pixel sizes once by setStatic.
	 */
	private int TEXT_SIZE_CMD = 16;
	private int TEXT_SIZE_PROFIT = 16;
	private int TEXT_SIZE_SUBCMD = 14;
	private int TEXT_SIZE_CAPTION = 12;
	private int TEXT_SIZE_VALUE = 12;
	
	private final int COLOR_CMD 			= 0xFF444444;
	private final int COLOR_PROFIT_UP 		= 0xFF00CC00;
	private final int COLOR_PROFIT_DOWN 	= 0xFFCC0000;	
	private final int COLOR_DEPOSIT 		= 0xFF1861D6;
	private final int COLOR_WITHDRAWAL 		= 0xFFEE0000;
	private final int COLOR_CAPTION 		= 0xFF999999;	
	private final int COLOR_VALUE 			= 0xFF444444;
	private final int COLOR_LINE 			= 0xFF999999;
	private final int COLOR_LINE1 			= 0xFFBFBFBD;
	private final int COLOR_LINE_SHADOW 	= 0xFFFFFFFF;
	
	private Drawable mDrawableBuy;
	private Drawable mDrawableSell;
	private Paint mPaintCmd;
	private Paint mPaintCaption;
	private Paint mPaintValue;
	private Paint mPaintProfitUp;
	private Paint mPaintProfitDown;
	private Paint mPaintDeposit;
	private Paint mPaintWithdrawal;
	private Paint mPaintLine;
	private Paint mPaintLine2;
	private int mH;
	private int mHR;
	private int mHD;
	private int mW;
	private int mWD;
	private int mHR1;
	private int mXC1;
	private int mXC2;
	private int mXC3;
	/**
	 * Guards the in-place density scaling so it runs once; later measures keep the first width and
	 * ignore the height spec.
	 */
	private boolean mStaticReady = false;
	
	public HistoryRowTransaction(Context context) {
		super(context);
	}
	
	/**
	 * Takes no price digits, since the amount is the only number this row formats.
	 */
	public void set(TradeRecord tr){
		mTradeRecord = tr;			
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!mStaticReady){
			int w = MeasureSpec.getSize(widthMeasureSpec);
			setStatic(getContext(),w);
			mStaticReady = true;
		}
		setMeasuredDimension(mW, mH);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	
		int x,y,w;
		
		
		// A single dashed vertical line with a white shadow runs at the first column edge for the
		// full height; the shared paint's colour is switched for each stroke.
		mPaintLine.setColor(COLOR_LINE);
		canvas.drawLine(mXC1, 0, mXC1, mH, mPaintLine);
		mPaintLine.setColor(COLOR_LINE_SHADOW);
		canvas.drawLine(mXC1 + 1, 0, mXC1 + 1, mH, mPaintLine);
		
		y = mHR1 + PADDING_Y;
		mPaintLine.setColor(COLOR_LINE);
		canvas.drawLine(PADDING_X, y, mXC3 - PADDING_X, y, mPaintLine);
		mPaintLine.setColor(COLOR_LINE_SHADOW);
		canvas.drawLine(PADDING_X, y+1, mXC3 - PADDING_X, y+1, mPaintLine);
		
		
		// Captions start in the second column, leaving the first for the deposit or withdrawal
		// label.
		x = mXC1 + PADDING_X;
		y = mHR1 + PADDING_Y + mHR - (int) mPaintValue.descent();
		canvas.drawText(Strings.get(R.string.Field_Time), x, y, mPaintCaption);
		y += mHR;
		canvas.drawText(Strings.get(R.string.Field_Order), x, y, mPaintCaption);
		
		
		if(mTradeRecord != null){			
			String cmd = Strings.getTradeCmd(mTradeRecord);
			// Capitalises the first letter; the command string must be non-empty, because
			// charAt(0) throws on an empty one.
			cmd = Character.toUpperCase(cmd.charAt(0)) + cmd.substring(1);
			String order = mTradeRecord.order + "";

			String profit;
			// JPY accounts show whole amounts, all others two decimals.
			if(!Model.instance().getSymbolsBox().getCurrency().equalsIgnoreCase("JPY")){
				profit = FormatUtil.formatNumber(mTradeRecord.profit, 2, true);
			}else{
				profit = FormatUtil.formatNumber(mTradeRecord.profit, 0, true);
			}

			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			String open_time = sdf.format(mTradeRecord.open_time);
			
			
			// Even cmd values pick the buy icon, odd ones the sell icon, both sized from the buy
			// icon.
			Drawable d = (mTradeRecord.cmd % 2 == 0) ? mDrawableBuy : mDrawableSell;
			x = PADDING_X;
			// Centres the icon in the header band; a band of 29 and an icon of 20 give a top of 4.
			y = (mHR1 + PADDING_Y - mHD)/2;
			d.setBounds(x, y, x+ mWD , y+ mHD);
			d.draw(canvas);
			
			x = PADDING_X + mWD + PADDING_X;
			y = mHR1  - (int) mPaintCmd.descent() ;
			canvas.drawText(cmd, x,y, mPaintCmd);
	
			w = (int) mPaintCaption.measureText(Strings.get(R.string.Field_Amount));
			x = mXC2 - PADDING_X - w;
			canvas.drawText(Strings.get(R.string.Field_Amount), x,y, mPaintCaption);
			
			// Sign decides colour: zero and positive amounts are green, negative ones red.
			Paint p = (mTradeRecord.profit < 0.0) ? mPaintProfitDown : mPaintProfitUp; 	
			w = (int) p.measureText(profit);
			x = mXC3 - PADDING_X - w;
			canvas.drawText(profit, x, y, p);

			
			String status;
			// The same sign test picks the label: a negative amount is a withdrawal in red,
			// otherwise a deposit in blue, both in the smaller sub-command size.
			if (mTradeRecord.profit < 0.0) {
				status = Strings.get(R.string.Field_Withdrawal);
				p = mPaintWithdrawal;
			} else {
				status = Strings.get(R.string.Field_Deposit);
				p = mPaintDeposit;
			}	
			
			// Starts half an icon width in, so the label sits under the icon on the second value
			// line's baseline, left of the first column edge.
			x = mWD/2 + PADDING_X;
			y = mHR1 + PADDING_Y + 2*mHR -  (int) mPaintValue.descent();
			canvas.drawText(status, x, y, p);
		
			w = (int) mPaintValue.measureText(open_time);
			// Time and order are right-aligned to end PADDING_X before the third column edge.
			x = mXC3 - PADDING_X - w;
			y = mHR1 + PADDING_Y + mHR - (int) mPaintValue.descent();
			canvas.drawText(open_time, x, y, mPaintValue);
			w = (int) mPaintValue.measureText(order);
			x = mXC3 - PADDING_X - w;
			y += mHR;
			canvas.drawText(order, x, y, mPaintValue);
			
			
			// bottom separator
			canvas.drawLine(0, mH-1, mW, mH-1, mPaintLine2);
		}
	}
	
	// Scales text sizes by density and builds paints and layout metrics once the width is known
	private void setStatic(Context context, int w){
		// At density 2, 16 becomes 32, 14 becomes 28 and 12 becomes 24.
		float density = context.getResources().getDisplayMetrics().density;
		TEXT_SIZE_CMD 		= (int) (TEXT_SIZE_CMD*density);
		TEXT_SIZE_PROFIT 	= (int) (TEXT_SIZE_PROFIT * density);
		TEXT_SIZE_CAPTION 	= (int) (TEXT_SIZE_CAPTION * density);
		TEXT_SIZE_VALUE 	= (int) (TEXT_SIZE_VALUE * density);
		TEXT_SIZE_SUBCMD 	= (int) (TEXT_SIZE_SUBCMD * density);
		
		mDrawableBuy 		= context.getResources().getDrawable(R.drawable.trades_buy);
		mDrawableSell 		= context.getResources().getDrawable(R.drawable.trades_sell);
		
		mPaintCmd = new Paint();
		mPaintCmd.setAntiAlias(true);				
		mPaintCmd.setColor(COLOR_CMD);
		mPaintCmd.setTextSize(TEXT_SIZE_CMD);
		
		mPaintProfitUp 	= new Paint(mPaintCmd);				
		mPaintProfitUp.setColor(COLOR_PROFIT_UP);
		mPaintProfitUp.setTextSize(TEXT_SIZE_PROFIT);
		
		// Profit-down copies profit-up, keeping its size and changing only the colour; withdrawal
		// copies deposit in the same way.
		mPaintProfitDown = new Paint(mPaintProfitUp);				
		mPaintProfitDown.setColor(COLOR_PROFIT_DOWN);
		
		mPaintDeposit 	= new Paint(mPaintCmd);				
		mPaintDeposit.setColor(COLOR_DEPOSIT);
		mPaintDeposit.setTextSize(TEXT_SIZE_SUBCMD);
		
		mPaintWithdrawal = new Paint(mPaintDeposit);				
		mPaintWithdrawal.setColor(COLOR_WITHDRAWAL);
		
		mPaintCaption 	= new Paint(mPaintCmd);				
		mPaintCaption.setColor(COLOR_CAPTION);
		mPaintCaption.setTextSize(TEXT_SIZE_CAPTION);
		
		mPaintValue 	= new Paint(mPaintCmd);				
		mPaintValue.setColor(COLOR_VALUE);
		mPaintValue.setTextSize(TEXT_SIZE_VALUE);
		
		mPaintLine 		= new Paint();
		mPaintLine.setStrokeWidth(1);
		mPaintLine.setColor(COLOR_LINE);
		
		DashPathEffect dpe = new DashPathEffect( new float[] {1, 3}, 1 );
		mPaintLine.setPathEffect(dpe);
		mPaintLine2 	= new Paint();
		mPaintLine2.setStrokeWidth(1);
		mPaintLine2.setColor(COLOR_LINE1);
	
		mW = w;
		mWD = mDrawableBuy.getMinimumWidth();
		mHD = mDrawableBuy.getMinimumHeight();
		// Line heights add padding to the text span; ascent() is negative, so subtracting it adds
		// the height above the baseline.
		mHR = (int) (PADDING_Y - mPaintValue.ascent() + mPaintValue.descent());
		mHR1 = (int) (PADDING_Y - mPaintCmd.ascent() + mPaintCmd.descent());
		// Same total as the trade row: header, four value lines and three paddings, although only
		// two value lines carry text here.
		mH = mHR1 + 4 * mHR + PADDING_Y*3;
		// Cumulative right edges at 31%, 64% and 100% of the width, each truncated; w=720 gives
		// 223, 460 and 719.
		mXC1 = (int) (mW*0.31);
		mXC2 = (int) (mW*0.33) + mXC1;
		mXC3 = (int) (mW*0.36) + mXC2;
	}
	
}
