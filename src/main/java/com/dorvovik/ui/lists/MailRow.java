/*
 * Draws one mail entry as a fixed-height custom view: a read or unread icon on the left, the
 * formatted date above a dashed separator, and up to two lines of subject text below it. Paints,
 * icons and sizes are built once, on the first onMeasure, from the width the parent offers. onDraw
 * depends on them being ready, so set() only swaps the item and asks for a redraw.
 */
package com.dorvovik.ui.lists;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import client.info.R;

import com.dorvovik.model.records.MailItem;
import com.dorvovik.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Vector;

public class MailRow extends View {
	private MailItem mMailItem;

	private final int PADDING_X = 5;
	private final int PADDING_Y = 5;
	private Paint mPaintDate, mPaintInfo, mPaintLine, mPaintLine2;
	private Drawable mDrawableUnread, mDrawableRead;
	private int TEXT_SIZE_DATE = 12;
	private int TEXT_SIZE_INFO = 14;
	private final int COLOR_DATE = 0xff999999;
	private final int COLOR_INFO = 0xff444444;
	private final int COLOR_LINE = 0xff999999;
	private final int COLOR_LINE1 = 0xffBFBFBD;
	private final int COLOR_LINE_SHADOW = 0xffffffff;
	
	/**
	 * Row width and height, then the icon's width and height, all in pixels and filled in by
	 * setStatic.
	 */
	private int mW, mH, mWD, mHD;
	
	/**
	 * Guards setStatic so it runs once per view; a second run would multiply the already scaled
	 * text sizes by the density again.
	 */
	private boolean mStaticReady = false;

	public MailRow(Context context) {
		super(context);
	}

	public void set(MailItem mailItem) {
		mMailItem = mailItem;
		// Draw it to the screen.
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(!mStaticReady) {
			// Only the width of the spec is used; the height spec is ignored, and the row always
			// reports the height computed in setStatic.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			setStatic(getContext(), width);
			mStaticReady = true;
		}
		setMeasuredDimension(mW, mH);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mMailItem != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			String date = sdf.format(mMailItem.date);
			
			// Width left for text after the icon and three paddings; with mW 480 and a 32 px icon
			// this is 480 - 15 - 32 = 433.
			int w = mW-PADDING_X*3-mWD;
			Vector<String> lines = StringUtil.wrapText(mMailItem.subject, w, mPaintInfo);
			
			int x=PADDING_X,
				y=(mH-mHD)/2;
			Drawable d = mMailItem.isRead?mDrawableRead:mDrawableUnread;
			d.setBounds(x, y, x+mWD, y+mHD);
			d.draw(canvas);

			x = mWD+PADDING_X*2;
			// ascent is negative, so subtracting it puts the date's baseline one text ascent below
			// the top padding.
			y = PADDING_Y-(int)mPaintDate.ascent();
			canvas.drawText(date, x, y, mPaintDate);
			y += (mPaintDate.descent()+PADDING_Y);

			mPaintLine.setColor(COLOR_LINE);
			canvas.drawLine(x, y, mW-PADDING_X, y, mPaintLine);
			// A white dashed line one pixel below the grey one completes the separator.
			mPaintLine.setColor(COLOR_LINE_SHADOW);
			canvas.drawLine(x, y+1, mW-PADDING_X, y+1, mPaintLine);

			// A subject that wraps to three or more lines shows its first line, then lines two and
			// three joined and cropped to width w; anything past the third line is not drawn.
			if(lines.size()>2) {
				y += (PADDING_Y-mPaintInfo.ascent());
				canvas.drawText(lines.get(0), x, y, mPaintInfo);
				y += (PADDING_Y-mPaintInfo.ascent());
				canvas.drawText(StringUtil.cropString(lines.get(1)+" "+lines.get(2), w, mPaintInfo), x, y, mPaintInfo);
			} else if(lines.size()==2) {
				y += (PADDING_Y-mPaintInfo.ascent());
				canvas.drawText(lines.get(0), x, y, mPaintInfo);
				y += (PADDING_Y-mPaintInfo.ascent());
				canvas.drawText(lines.get(1), x, y, mPaintInfo);
			}else if(lines.size()==1) {
				// A single line is pushed down about half a line further than the first line of
				// the two-line case, so it sits nearer the middle of the space below the
				// separator.
				y += 1.5*PADDING_Y-1.5*mPaintInfo.ascent()+0.5*mPaintInfo.descent();
				canvas.drawText(lines.get(0), x, y, mPaintInfo);
			}
			// Solid bottom border across the full row width.
			canvas.drawLine(0, mH-1, mW, mH-1, mPaintLine2);
		}
	}
	
	private void setStatic(Context context, int width) {
		
		// For example, density 1.5 turns 12 and 14 into 18 and 21 pixel text.
		float scale = context.getResources().getDisplayMetrics().density;
		TEXT_SIZE_DATE = (int)(TEXT_SIZE_DATE*scale);
		TEXT_SIZE_INFO = (int)(TEXT_SIZE_INFO*scale);
		
		mDrawableRead = context.getResources().getDrawable(R.drawable.mail_read);
		mDrawableUnread = context.getResources().getDrawable(R.drawable.mail_unread);
		
		mPaintDate = new Paint();
		mPaintDate.setAntiAlias(true);
		mPaintDate.setColor(COLOR_DATE);
		mPaintDate.setTextSize(TEXT_SIZE_DATE);

		mPaintInfo = new Paint(mPaintDate);
		mPaintInfo.setColor(COLOR_INFO);
		mPaintInfo.setTextSize(TEXT_SIZE_INFO);
		
		mPaintLine = new Paint();
		mPaintLine.setStrokeWidth(1);
		mPaintLine.setColor(COLOR_LINE);
		// Dash pattern of 1 pixel drawn and 3 skipped.
		DashPathEffect dpe = new DashPathEffect(new float[]{1, 3}, 1);
		mPaintLine.setPathEffect(dpe);
		mPaintLine2 = new Paint();
		mPaintLine2.setStrokeWidth(1);
		mPaintLine2.setColor(COLOR_LINE1);
		
		mW = width;
		// Height fits one date line, two subject lines and 25 pixels of padding.
		mH = (int)(mPaintDate.descent()-mPaintDate.ascent()+2*(mPaintInfo.descent()-mPaintInfo.ascent())+25);
		// The read icon's size is also used to place the unread icon.
		mWD = mDrawableRead.getMinimumWidth();
		mHD = mDrawableRead.getMinimumHeight();
	}
}
