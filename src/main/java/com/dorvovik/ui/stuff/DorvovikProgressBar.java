/*
 * Draws a progress bar whose filled part shows an animated frame sequence, tiled horizontally,
 * through a rounded hole cut in a dark overlay. setProgressAnimation must supply an
 * AnimationDrawable with at least three BitmapDrawable frames before the view is shown or drawn.
 * setProgress stores the value and schedules a redraw. onDraw paints the base layers onto the
 * canvas, then builds the overlay in a cached bitmap and composites it on top.
 */
package com.dorvovik.ui.stuff;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import client.info.R;

public class DorvovikProgressBar extends View
{
	protected int max = 0;
	protected int progress = 0;
	
	AnimationDrawable progressDrw = null;
	Drawable colorDrw = null;
	Drawable backColorDrw = null;
	
	private Bitmap backgroundBit;
	private Canvas backgroundCanv;
	
	/**
	 * Sizes are in dp until the constructor multiplies them by density, and the int fields
	 * truncate: at density 1.5, heights 20, 19 and 17 become 30, 28 and 25.
	 */
	private int mProgressBarHeight = 20;
	private int mProgressBarEmptyHeight = 19;
	private int mProgressBarCandyHeight = 17;
	private float mProgressBarEmptyCorner = 9f;
	private float mProgressBarCandyCorner = 8f;

	public DorvovikProgressBar(Context context, int _max)
	{
		super(context);
		max = _max;
		colorDrw = context.getResources().getDrawable(R.drawable.progress_1px);		
		backColorDrw = context.getResources().getDrawable(R.drawable.back_color);		
		
		mProgressBarHeight *= context.getResources().getDisplayMetrics().density;
		
		mProgressBarEmptyHeight *= context.getResources().getDisplayMetrics().density;
		mProgressBarCandyHeight *= context.getResources().getDisplayMetrics().density;
		mProgressBarEmptyCorner *= context.getResources().getDisplayMetrics().density;
		mProgressBarCandyCorner *= context.getResources().getDisplayMetrics().density;
	}

	@Override
    protected void onWindowVisibilityChanged(int visibility) {
        // progressDrw is set only by setProgressAnimation, so that call must come before the
        // window becomes visible.
        if (visibility == VISIBLE) {
            progressDrw.start();
        } else {
            progressDrw.stop();
        }
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    protected void onDraw(Canvas canvas) 
    {
		super.onDraw(canvas);
		
		// The bar spans its parent's width, not its own, so the parent must be a RelativeLayout
		// that has already been laid out.
		RelativeLayout ll = ((RelativeLayout)this.getParent());
	    int imageWidth = ll.getWidth();

		// Fraction filled; for example, progress 50 of max 100 gives 0.5. A nonzero max is
		// assumed.
		double animationProgress = (double) progress / max;
		
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRect(0, 0, imageWidth, mProgressBarHeight, p);
		
		colorDrw.setBounds(0, 0, imageWidth, mProgressBarEmptyHeight);
		colorDrw.draw(canvas);

		progressDrw.setBounds(0, 0, imageWidth, mProgressBarEmptyHeight);
		
		// The first three frames are sized to the bar and tiled along X so their pattern repeats
		// across any width.
		BitmapDrawable frame1 = (BitmapDrawable) progressDrw.getFrame(0);
		frame1.setBounds(0, 0, imageWidth, mProgressBarEmptyHeight);
		frame1.setTileModeX(Shader.TileMode.REPEAT);
		
		BitmapDrawable frame2 = (BitmapDrawable) progressDrw.getFrame(1);
		frame2.setBounds(0, 0, imageWidth, mProgressBarEmptyHeight);
		frame2.setTileModeX(Shader.TileMode.REPEAT);
		
		BitmapDrawable frame3 = (BitmapDrawable) progressDrw.getFrame(2);
		frame3.setBounds(0, 0, imageWidth, mProgressBarEmptyHeight);
		frame3.setTileModeX(Shader.TileMode.REPEAT);
		
		progressDrw.setBounds(0, 0, imageWidth, mProgressBarEmptyHeight);
		progressDrw.draw(canvas);
		
		// The overlay bitmap is reused across frames and is rebuilt only when the parent width
		// changes.
		if (backgroundBit == null || backgroundCanv == null || backgroundBit.getWidth() != imageWidth)
		{
			backgroundBit = Bitmap.createBitmap(imageWidth, mProgressBarHeight, Bitmap.Config.ARGB_8888);
			backgroundCanv = new Canvas(backgroundBit);
		}

		backColorDrw.setBounds(0, 0, imageWidth, mProgressBarEmptyHeight+2);
		backColorDrw.draw(backgroundCanv);
		
		RectF backgroundRect = new RectF(1, 0, imageWidth, mProgressBarEmptyHeight); 
		
	    p = new Paint(Paint.ANTI_ALIAS_FLAG);
	    p.setColor(Color.argb(255, 26, 30, 34));
	    backgroundCanv.drawRoundRect(backgroundRect, mProgressBarEmptyCorner, mProgressBarEmptyCorner, p); 
	    
	    // Progress
	    RectF progressRect = new RectF(3, 2, (float)((imageWidth-2)*animationProgress), mProgressBarCandyHeight);
	    p = new Paint(Paint.ANTI_ALIAS_FLAG);
	    p.setColor(Color.argb(255, 169, 209, 97));
	    // DST_OUT clears overlay pixels under the shape, so only the paint's alpha matters, and
	    // the animated frames beneath show through. At width 300 and fraction 0.5 the hole spans x
	    // 3 to (300-2)*0.5 = 149.
	    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	    backgroundCanv.drawRoundRect(progressRect, mProgressBarCandyCorner, mProgressBarCandyCorner, p);
		
	    p.setColor(Color.BLACK);
	    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
	    // The paint is switched back to SRC_OVER so the punched overlay is composited normally
	    // onto the view canvas.
	    canvas.drawBitmap(backgroundBit, 0, 0, p);

	}
    
    
	public void setProgress(int step)
	{
		progress = step;

		postInvalidate();
	}
	
	public void setProgressAnimation(AnimationDrawable animation)
	{
		progressDrw = animation;
	}
	
	public int getProgress()
	{
		return progress;
	}
}
