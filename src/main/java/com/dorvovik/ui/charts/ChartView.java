/*
 * Draws a candlestick chart of BarItem records on a black canvas, with dashed grid lines, time and
 * price labels, a scroll indicator and a last-close marker, and lets the user pan and zoom with
 * the D-pad or by dragging. setItems supplies the data and puts the view on the last bar, and
 * updateItems keeps it there only if it was already there. Each onDraw first runs setParams, which
 * derives the bar spacing, the visible bar count and the visible price range from mScale and
 * mRightItem, and the later drawing steps read those values. The zoom scale is clamped to 0..50
 * and written back to Model.instance() whenever it changes. Touch drags reach scroll or zoom
 * through performMove, and a Handler-posted runnable keeps the motion going after the finger is
 * lifted.
 */
package com.dorvovik.ui.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dorvovik.model.Model;
import com.dorvovik.model.records.BarItem;
import com.dorvovik.utils.FormatUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class ChartView extends View {
	private Vector<BarItem> mItems;

	private int mSize;
	private int mDigits;
	/**
	 * Index of the bar drawn at the right edge of the grid; a value of mSize - 1 means the view is
	 * following the end of the list.
	 */
	private int mRightItem;
	/**
	 * Number of bars that fit across the grid, recomputed by setParams on every draw; it is 0
	 * until the first draw.
	 */
	private int mShowCount;

	private double mMinPrice;
	private double mMaxPrice;
	/**
	 * Horizontal pixels between bar centres, 50 / (mScale + 1): scale 0 gives 50 px and scale 4
	 * gives 10 px.
	 */
	private double mBarDistance;

	private final int GRID_CELL_SIZE = 50;
	private final int BACK_COLOR = 0xFF000000;
	private final int GRID_COLOR = 0xFF778899;
	private final int AXIS_COLOR = 0xFFFFFFFF;
	private final int FRAME_COLOR = 0xFFFFFFFF;
	private final int UP_COLOR = 0xFF000000;
	private final int BORDER_UP_COLOR = 0xFF00FF00;
	private final int DOWN_COLOR = 0xFFFFFFFF;
	private final int BORDER_DOWN_COLOR = 0xFF00FF00;
	private final int STROKE_COLOR = 0xFFFFFFFF;

	private final int SCROLL_BG_COLOR = 0x99444444;
	private final int SCROLL_FG_COLOR = 0x9900FF00;

	/**
	 * X_AXIS_OFFSET is the strip kept below the grid for time labels, and Y_AXIS_OFFSET is the
	 * strip kept at the right for price labels.
	 */
	private final int X_AXIS_OFFSET = 22;
	private final int Y_AXIS_OFFSET = 52;

	/**
	 * A higher scale gives narrower bar spacing, so more bars are shown.
	 */
	private int mScale;

	private final int MIN_SCALE = 0;
	private final int MAX_SCALE = 50;

	/**
	 * Screen size, used to turn drag distances into fractions of the screen.
	 */
	private double mScreenW;
	private double mScreenH;

	public ChartView(Context context) {
		super(context);
		setFocusable(true);
		setOnTouchListener(mOnTouchListener);

		WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		mScreenW = windowManager.getDefaultDisplay().getWidth();
		mScreenH = windowManager.getDefaultDisplay().getHeight();

		// Clamps the stored scale into MIN_SCALE..MAX_SCALE and writes the clamped value back.
		mScale = Model.instance().getChartZoomScale();
		mScale = Math.max(mScale, MIN_SCALE);
		mScale = Math.min(mScale, MAX_SCALE);
		Model.instance().setChartZoomScale(mScale);
	}

	public void setItems(Vector<BarItem> items, int digits) {
		mItems = items;

		mDigits = digits;

		// A null list counts as size 0, so onDraw draws nothing.
		mSize = mItems == null ? 0 : mItems.size();

		// Jumps to the last bar; an empty list gives -1.
		mRightItem = mSize - 1;

		invalidate();
	}

	/**
	 * Meant for a list that has grown in place: a view that was on the old last bar moves to the
	 * new last bar, while any other position is kept. It returns false when the list is null and
	 * the view is at its end position.
	 */
	public boolean updateItems() {
		if (mRightItem == mSize - 1) {
			if (mItems == null) return false;
			mRightItem = mItems.size() - 1;
		}
		mSize = mItems.size();

		invalidate();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// These calls pass int literals, so the int overloads run: each key press changes the
		// scale by one step or moves the view by one bar. Up lowers the scale, which gives wider
		// bars.
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP: zoom(-1); break;
			case KeyEvent.KEYCODE_DPAD_DOWN: zoom(1); break;
			case KeyEvent.KEYCODE_DPAD_LEFT: scroll(-1); break;
			case KeyEvent.KEYCODE_DPAD_RIGHT: scroll(1); break;
		}
		// The key is still passed to the superclass, and its result is returned.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no data, not even the background or frame is drawn.
		if (mItems == null || mSize == 0) return;

		Rect cb = canvas.getClipBounds();

		drawBackground(canvas, cb);
		// Must run before the drawing calls, because they read mShowCount, mBarDistance, mMinPrice
		// and mMaxPrice.
		setParams(cb.width());
		drawScroll(canvas, cb, mItems.size(), mRightItem, mShowCount);
		drawTimeLabels(canvas, cb, mItems, mRightItem, mShowCount, mBarDistance);
		drawPriceLabels(canvas, cb, mMinPrice, mMaxPrice);
		drawBars(canvas, cb, mItems, mRightItem, mShowCount, mBarDistance, mMinPrice, mMaxPrice);
	}

	/**
	 * Turns a fraction of the screen into a bar count. With showCount 40 and ratio 0.25, step =
	 * 15. Truncation gives 0 for small drags, which returns false.
	 */
	private boolean scroll(double ratio) {
		int step = (int) (mShowCount * ratio * 1.5);
		return scroll(step);
	}

	private boolean scroll(int step) {
		if (mItems == null) return false;

		int prevRightItem = mRightItem;
		// The lower bound keeps a full screen of bars to the left of the right edge, but never
		// pushes up an index that is already below it. For example, with showCount 40, rightItem
		// 100 and step -80, the result 20 is raised to 40.
		int min = Math.min(mRightItem, mShowCount);
		mRightItem += step;
		mRightItem = Math.max(mRightItem, min);
		mRightItem = Math.min(mRightItem, mItems.size() - 1);

		if (mRightItem != prevRightItem) {
			invalidate();
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The step grows with the current scale. With scale 8 and ratio 0.2, step = (int)(10 * 0.2 *
	 * 1.5) = 3.
	 */
	private boolean zoom(double ratio) {
		int step = (int) ((mScale + 2) * ratio * 1.5);
		return zoom(step);
	}

	private boolean zoom(int step) {
		if (mItems == null) return false;

		int prevScale = mScale;
		mScale += step;
		mScale = Math.max(mScale, MIN_SCALE);
		mScale = Math.min(mScale, MAX_SCALE);

		if (mScale != prevScale) {
			invalidate();
			Model.instance().setChartZoomScale(mScale);
			return true;
		}
		else {
			return false;
		}
	}

	private void setParams(int width) {
		// For example, width 480 at scale 4 gives a spacing of 10, w = 480 - 52 - 4 - 50 = 374,
		// and 37 bars. The extra 50 px matches the empty grid cell left to the right of the last
		// bar.
		mBarDistance = 50.0 / (mScale + 1.0);
		int w = width - Y_AXIS_OFFSET - 4 - GRID_CELL_SIZE;
		mShowCount = (int) (w / mBarDistance);

		// Starting at 2,000,000,000 and 0 lets the first visible bar's low and high replace both
		// values.
		mMinPrice = 2000000000;
		mMaxPrice = 0;
		// Covers at most mShowCount bars ending at mRightItem, and stops at index 0.
		for (int i = mRightItem; i > mRightItem - mShowCount && i >= 0; i--) {
			BarItem item = mItems.get(i);
			if (item.low < mMinPrice) mMinPrice = item.low;
			if (item.high > mMaxPrice) mMaxPrice = item.high;
		}
	}

	private void drawBackground(Canvas canvas, Rect cb) {
		// Insets the frame so its 1 px border stays inside the clip.
		Rect frame = new Rect(cb);
		frame.left++;
		frame.top++;
		frame.right--;
		frame.bottom -= 2;

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(BACK_COLOR);
		canvas.drawRect(frame, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(FRAME_COLOR);
		paint.setStrokeWidth(1);
		canvas.drawRect(frame, paint);

		paint.setColor(AXIS_COLOR);
		// The horizontal axis sits above the time-label strip, and the vertical axis sits left of
		// the price-label strip.
		canvas.drawLine(cb.left + 2, cb.bottom - 2 - X_AXIS_OFFSET, cb.right - 2 - Y_AXIS_OFFSET + 1, cb.bottom - 2 - X_AXIS_OFFSET, paint);
		canvas.drawLine(cb.right - 2 - Y_AXIS_OFFSET, cb.bottom - 2 - X_AXIS_OFFSET, cb.right - 2 - Y_AXIS_OFFSET, cb.top + 2, paint);
	}

	private void drawScroll(Canvas canvas, Rect cb, int itemsCount, int rightItem, int showCount) {
		// kw is the visible fraction of the list and kr is the position of the right edge. With
		// 200 items, 50 shown and rightItem 199, that is 0.25 and 0.995.
		double kw = (double) showCount / (double) itemsCount;
		double kr = (double) rightItem / (double) itemsCount;

		Rect bg = new Rect(cb);
		bg.left += 5;
		bg.right -= 5;
		bg.top = bg.bottom - 3;
		Rect fg = new Rect(cb);
		fg.top = bg.top;
		fg.bottom = bg.bottom;
		fg.right = bg.left + (int) (bg.width() * kr);
		fg.left = fg.right - (int) (bg.width() * kw);
		// Keeps the thumb at least 3 px wide and stops it from starting left of the track.
		fg.left = Math.min(fg.left, fg.right - 3);
		fg.left = Math.max(fg.left, bg.left);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(SCROLL_BG_COLOR);
		canvas.drawRect(bg, paint);

		paint.setColor(SCROLL_FG_COLOR);
		canvas.drawRect(fg, paint);
	}

	private void drawTimeLabels(Canvas canvas, Rect cb, Vector<BarItem> items, int rightItem, int showCount, double barDistance) {
		int leftItem = Math.max(0, rightItem - showCount + 1);
		long minTime = items.get(leftItem).dat.getTime();
		long maxTime = items.get(rightItem).dat.getTime();
		String format;
		// Spans over 10 days show dates only. Spans that cross a boundary between whole days of
		// epoch milliseconds add the time. Otherwise only the time is shown.
		if (maxTime - minTime > 10 * 24 * 60 * 60 * 1000) {
			format = "d MMM yyyy";
		} else if (minTime / (24 * 60 * 60 * 1000) != maxTime / (24 * 60 * 60 * 1000)) {
			format = "d MMM yyyy H:mm";
		} else {
			format = "H:mm";
		}

		SimpleDateFormat df = new SimpleDateFormat(format);
		Rect gb = new Rect(cb);
		gb.left += 2;
		gb.top += 2;
		gb.right -= Y_AXIS_OFFSET + 2;
		gb.bottom -= X_AXIS_OFFSET + 2;

		Paint textPaint = new Paint();
		textPaint.setStyle(Style.STROKE);
		textPaint.setColor(AXIS_COLOR);
		textPaint.setTextSize(12);
		textPaint.setAntiAlias(true);

		Paint linePaint = new Paint();
		linePaint.setStyle(Style.STROKE);
		linePaint.setColor(GRID_COLOR);
		linePaint.setStrokeWidth(1);
		DashPathEffect dpe = new DashPathEffect(new float[] {5, 5}, 1);
		linePaint.setPathEffect(dpe);

		Paint nailPaint = new Paint();
		nailPaint.setStyle(Style.STROKE);
		nailPaint.setColor(AXIS_COLOR);
		nailPaint.setStrokeWidth(1);

		int textY = (int) (gb.bottom - textPaint.ascent() + textPaint.descent() + 3);

		// Left limit of the space taken by the last drawn label; labels are placed from right to
		// left.
		double freeX = cb.right;

		// The first label sits at the rightmost bar, one grid cell in from the grid's right edge.
		double x = gb.right - GRID_CELL_SIZE;
		Date min_time = items.get(Math.max(rightItem - showCount, 0)).dat;
		Date max_time = items.get(rightItem).dat;

		int steps = (int) x / GRID_CELL_SIZE;
		long lMaxTime = max_time.getTime();
		long lMinTime = min_time.getTime();
		long period_length = lMaxTime - lMinTime;
		long stepTime = period_length / steps;
		int labelCount = 0;
		// Each pass moves x by one grid cell and labels bar rightItem - (showCount / steps) *
		// labelCount. For example, showCount 37 and steps 7 label every 5th bar.
		for (int i = rightItem; i > rightItem - showCount && i >= 0; i--) {
			int index = rightItem - (showCount / steps) * labelCount;
			double x1 = 0, x2 = 0;
			String text = "";

			// If index is 0 or below, x1 stays 0, and the check below then skips the slot whenever
			// gb.left is positive.
			if (index > 0) {
				Date date = items.get(index).dat;
				text = df.format(date);
				float textWidth = textPaint.measureText(text);
				x1 = x - textWidth / 2;
				x2 = x + textWidth / 2;
			}

			if (x1 > gb.left) {
				// A label is drawn only if it clears the previous label, except every third slot,
				// which is drawn even if it overlaps. The grid line and tick are drawn either way.
				if (x2 < freeX || labelCount % 3 == 0) {
					canvas.drawText(text, (int) x1, textY, textPaint);
				}

				canvas.drawLine((int) x, gb.top, (int) x, gb.bottom, linePaint);
				canvas.drawLine((int) x, gb.bottom + 1, (int) x, gb.bottom + 4, nailPaint);

				// The next label must end at least 10 px left of this one.
				freeX = x1 - 10;
			}
			labelCount++;
			x -= GRID_CELL_SIZE;
		}
	}

	private void drawPriceLabels(Canvas canvas, Rect cb, double minPrice, double maxPrice) {
		Rect gb = new Rect(cb);
		gb.left += 2;
		gb.top += 2;
		gb.right -= Y_AXIS_OFFSET + 2;
		gb.bottom -= X_AXIS_OFFSET + 2;

		Paint textPaint = new Paint();
		textPaint.setStyle(Style.STROKE);
		textPaint.setColor(AXIS_COLOR);
		textPaint.setTextSize(12);
		textPaint.setAntiAlias(true);

		Paint linePaint = new Paint();
		linePaint.setStyle(Style.STROKE);
		linePaint.setColor(GRID_COLOR);
		linePaint.setStrokeWidth(1);
		DashPathEffect dpe = new DashPathEffect(new float[] {5, 5}, 1);
		linePaint.setPathEffect(dpe);

		Paint nailPaint = new Paint();
		nailPaint.setStyle(Style.STROKE);
		nailPaint.setColor(AXIS_COLOR);
		nailPaint.setStrokeWidth(1);

		// Lines are drawn every 50 px, from one cell above the grid bottom upward, and each is
		// labelled with the price y2p maps it to.
		for (int y = gb.bottom - GRID_CELL_SIZE; y >= gb.top; y -= GRID_CELL_SIZE) {
			double price = y2p(y, minPrice, maxPrice, gb);
			// Shifts the baseline down by half the text height so the label is vertically centred
			// on the line.
			int lineY = y + (int) ((textPaint.descent() - textPaint.ascent()) / 2);

			String text = FormatUtil.formatNumber(price, mDigits, false);
			canvas.drawText(text, gb.right + 6, lineY, textPaint);
			canvas.drawLine(gb.left, y, gb.right, y, linePaint);
			canvas.drawLine(gb.right + 1, y, gb.right + 4, y, nailPaint);
		}

		// Last price
		if (mRightItem == mItems.size() - 1) {
			Paint backPaint = new Paint();
			backPaint.setStyle(Style.FILL);
			backPaint.setColor(AXIS_COLOR);

			textPaint.setColor(BACK_COLOR);
			linePaint.setColor(AXIS_COLOR);
			linePaint.setPathEffect(null);

			double price = mItems.get(mRightItem).close;
			String text = FormatUtil.formatNumber(price, mDigits, false);
			int y = p2y(price, minPrice, maxPrice, gb);
			int w = (int) textPaint.measureText(text);
			int h = (int) (textPaint.descent() - textPaint.ascent());
			int textY = y + h / 2;
			canvas.drawRect(gb.right + 5, textY + textPaint.ascent() - 1, gb.right + 7 + w, textY + textPaint.descent() + 1, backPaint);
			canvas.drawText(text, gb.right + 6, textY, textPaint);
			canvas.drawLine(gb.left, y, gb.right, y, linePaint);
			canvas.drawLine(gb.right + 1, y, gb.right + 4, y, nailPaint);
		}
	}

	private void drawBars(Canvas canvas, Rect cb, Vector<BarItem> items, int rightItem, int showCount, double barDistance, double minPrice, double maxPrice) {
		// A flat price range would make p2y divide by zero, so no bars are drawn.
		if (minPrice == maxPrice) {
			return;
		}

		Rect gb = new Rect(cb);
		gb.left += 2;
		gb.top += 2;
		gb.right -= Y_AXIS_OFFSET + 2;
		gb.bottom -= X_AXIS_OFFSET + 2;

		// The body takes 75% of the spacing, which leaves a gap between bars.
		double barWidth = barDistance * 0.75;

		double x = gb.right - GRID_CELL_SIZE;

		Paint paint = new Paint();

		for (int i = rightItem; i > rightItem - showCount && i >= 0; i--) {
			BarItem item = items.get(i);

			Rect itemRect = new Rect();
			itemRect.left = (int) (x - barWidth / 2);
			itemRect.right = (int) (barWidth / 2 + x);
			int fillColor, rectColor;
			// Screen y grows downward, so for a falling bar the open is the top of the body.
			if (item.close < item.open) {
				fillColor = DOWN_COLOR;
				rectColor = BORDER_DOWN_COLOR;
				itemRect.top = p2y(item.open, minPrice, maxPrice, gb);
				itemRect.bottom = p2y(item.close, minPrice, maxPrice, gb);
			}
			else {
				fillColor = UP_COLOR;
				rectColor = BORDER_UP_COLOR;
				itemRect.top = p2y(item.close, minPrice, maxPrice, gb);
				itemRect.bottom = p2y(item.open, minPrice, maxPrice, gb);
			}
			paint.setStyle(Style.FILL);
			paint.setColor(fillColor);
			canvas.drawRect(itemRect, paint);

			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(1);
			paint.setColor(rectColor);
			canvas.drawRect(itemRect, paint);

			paint.setColor(STROKE_COLOR);
			paint.setStrokeWidth(1);
			// Wicks run from the body's top edge up to the high and from just below its bottom
			// edge down to the low.
			canvas.drawLine((int) x, itemRect.top, (int) x, p2y(item.high, minPrice, maxPrice, gb), paint);
			canvas.drawLine((int) x, itemRect.bottom + 1, (int) x, p2y(item.low, minPrice, maxPrice, gb), paint);

			x -= barDistance;
		}
	}

	private int p2y(double price, double minPrice, double maxPrice, Rect gb) {
		// The usable height is rounded down to whole grid cells, minus one. With a grid height of
		// 300, hMaxGrid = (295 / 50 - 1) * 50 = 250, so minPrice maps to bottom - 50 and maxPrice
		// to bottom - 300.
		int hMaxGrid = ((gb.height() - 5) / GRID_CELL_SIZE - 1) * GRID_CELL_SIZE;
		double kh = hMaxGrid / (maxPrice - minPrice);
		int y = (int) (gb.bottom - GRID_CELL_SIZE - (price - minPrice) * kh);
		return y;
	}

	/**
	 * Inverse of p2y, using the same hMaxGrid and offset.
	 */
	private double y2p(int y, double minPrice, double maxPrice, Rect gb) {
		int hMaxGrid = ((gb.height() - 5) / GRID_CELL_SIZE - 1) * GRID_CELL_SIZE;
		double kh = hMaxGrid / (maxPrice - minPrice);
		double price = (gb.bottom - GRID_CELL_SIZE - y) / kh + minPrice;
		return price;
	}

	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		// Delay in milliseconds between continuation steps.
		final int DTIME = 100;
		private float mStartX, mStartY;
		private double mFlightDX, mFlightDY;
		private float mFlightX, mFlightY;
		private Handler mHandler = new Handler();
		// Keeps moving the chart after the finger is lifted, slowing down each step
		private Runnable mFlight = new Runnable() {
			@Override
			public void run() {
				// Horizontal speed decays by 5% per step and vertical speed by 25%. The motion
				// stops once their combined size drops below 2 px.
				mFlightDX *= 0.95;
				mFlightDY *= 0.75;
				if (Math.abs(mFlightDX) + Math.abs(mFlightDY) < 2) {
					return;
				}
				mFlightX += mFlightDX;
				mFlightY += mFlightDY;
				// Feeds the moving point into the same path as a live drag, measured against
				// mStartX/mStartY.
				performMove(mFlightX, mFlightY);
				mHandler.postDelayed(this, DTIME);
			}
		};

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX(0);
			float y = event.getY(0);
			
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					mStartX = x; mStartY = y;
					mFlightDX = 0; mFlightDY = 0;
					mFlightX = x; mFlightY = y;
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					performMove(x, y);

					// The speed is the delta of the most recent move event.
					mFlightDX = x - mFlightX; mFlightDY = y - mFlightY;
					mFlightX = x; mFlightY = y;
					break;
				}
				case MotionEvent.ACTION_UP: {
					// Cancels any continuation still running before a new one starts.
					mHandler.removeCallbacks(mFlight);

					// The horizontal speed is squared, keeping its sign, and scaled by 10 / screen
					// width. On a 480 px screen a 48 px delta stays 48, while smaller deltas
					// shrink. The vertical speed is left unchanged.
					mFlightDX = mFlightDX * Math.abs(mFlightDX) * 10 / mScreenW;
					mHandler.postDelayed(mFlight, DTIME);

					break;
				}
			}
			
			// Every event is consumed.
			return true;
		}

		private void performMove(float x, float y) {
			double dx = x - mStartX;
			double dy = y - mStartY;
			boolean success;
			// The larger axis decides the action. Dragging right gives a negative ratio, which
			// scrolls toward lower indices, and dragging down raises the scale.
			if (Math.abs(dx) > Math.abs(dy)) {
				success = scroll(-dx / mScreenW);
			} else {
				success = zoom(dy / mScreenH);
			}

			// The start point only moves when the view actually changed, so small moves add up
			// until they make at least one step.
			if (success) {
				mStartX = x;
				mStartY = y;
			}
		}
	};
}
