// Small stand-in for the kankan wheel library, written for this project.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

// Shows the adapter's current item. A vertical drag moves it one item per step;
// a tap on the upper half goes to the previous item, on the lower half to the next.
public class WheelView extends LinearLayout {

	private WheelViewAdapter mAdapter;
	private int mCurrentItem = 0;
	private View mItemView;
	private List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

	private float mLastY;
	private boolean mDragged;
	private int mStep;

	public WheelView(Context context) {
		super(context);
		init();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		// drag distance for one item
		mStep = (int) (24 * density);
		// tall enough to tap its upper and lower halves when laid out wrap_content
		setMinimumHeight((int) (120 * density));
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		mAdapter = adapter;
		removeAllViews();
		mItemView = null;
		updateItemView();
	}

	public void setCurrentItem(int index) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0)
			return;
		if (index < 0)
			index = 0;
		if (index >= mAdapter.getItemsCount())
			index = mAdapter.getItemsCount() - 1;
		if (index == mCurrentItem)
			return;

		int old = mCurrentItem;
		mCurrentItem = index;
		updateItemView();
		for (OnWheelChangedListener listener : mChangingListeners)
			listener.onChanged(this, old, mCurrentItem);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	private void updateItemView() {
		if (mAdapter == null || mAdapter.getItemsCount() == 0)
			return;
		View view = mAdapter.getItem(mCurrentItem, mItemView, this);
		if (view != mItemView) {
			removeAllViews();
			addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mItemView = view;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			mDragged = false;
			// keep a scrolling parent from taking the drag
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mLastY;
			if (Math.abs(dy) >= mStep) {
				// dragging down brings the previous item
				setCurrentItem(mCurrentItem + (dy > 0 ? -1 : 1));
				mLastY = event.getY();
				mDragged = true;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mDragged)
				setCurrentItem(mCurrentItem + (event.getY() < getHeight() / 2 ? -1 : 1));
			return true;
		}
		return super.onTouchEvent(event);
	}
}
