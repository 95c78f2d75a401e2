/*
 * Builds a popup bar around an anchor view. The constructor inflates the quickaction layout into a
 * focusable PopupWindow, and addActionItem appends one inflated action_item per ActionItem to the
 * tracks container. show() measures the bar, places it and picks an animation. The window and its
 * items persist, so show() can run again after dismiss().
 */
package com.dorvovik.ui.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import client.info.R;

// Popup row of ActionItems shown above or below its anchor view.
// A tap on an item only calls the item's listener; the listener dismisses if it wants to.
public class QuickAction {
	/**
	 * Values for setAnimStyle; the default ANIM_AUTO picks one of the other three from the
	 * anchor's position.
	 */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_AUTO = 4;

	private View mAnchor;
	private Context mContext;
	private LayoutInflater mInflater;
	private PopupWindow mWindow;
	private View mRootView;
	private ViewGroup mTrack;
	private int mAnimStyle = ANIM_AUTO;

	public QuickAction(View anchor) {
		mAnchor = anchor;
		mContext = anchor.getContext();
		mInflater = LayoutInflater.from(mContext);

		mRootView = mInflater.inflate(R.layout.quickaction, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);

		mWindow = new PopupWindow(mContext);
		mWindow.setContentView(mRootView);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// PopupWindow needs a background drawable for outside touches to dismiss it; a transparent
		// one keeps the layout's own look.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		View view = mInflater.inflate(R.layout.action_item, mTrack, false);
		ImageView icon = (ImageView) view.findViewById(R.id.quick_action_icon);
		TextView title = (TextView) view.findViewById(R.id.quick_action_title);

		// A null icon or title hides its view, which gives text-only or icon-only items.
		if (item.getIcon() != null)
			icon.setImageDrawable(item.getIcon());
		else
			icon.setVisibility(View.GONE);

		if (item.getTitle() != null)
			title.setText(item.getTitle());
		else
			title.setVisibility(View.GONE);

		// the whole item and its title both answer a tap
		view.setOnClickListener(item.getOnClickListener());
		title.setOnClickListener(item.getOnClickListener());

		mTrack.addView(view);
	}

	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void show() {
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1],
				location[0] + mAnchor.getWidth(), location[1] + mAnchor.getHeight());

		// Measuring with UNSPECIFIED gives the bar's natural size before it is on screen.
		mRootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int rootWidth = mRootView.getMeasuredWidth();
		int rootHeight = mRootView.getMeasuredHeight();

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		// centred on the anchor, kept on the screen
		int x = anchorRect.centerX() - rootWidth / 2;
		// Example: screen 1080, bar 400, anchor centre 1000. x = 800 would end at 1200, so it
		// moves to 680.
		if (x + rootWidth > screenWidth)
			x = screenWidth - rootWidth;
		// A bar wider than the screen starts at 0.
		if (x < 0)
			x = 0;

		// above the anchor when there is more room there
		boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom;
		// Ties place the bar below. When it goes above, its bottom meets the anchor's top, and y
		// stops at 0 if the bar is taller than the space.
		int y = onTop ? anchorRect.top - rootHeight : anchorRect.bottom;
		if (y < 0)
			y = 0;

		// The style is set before showAtLocation because a PopupWindow applies it on the next
		// showing.
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	private void setAnimationStyle(int screenWidth, int anchorX, boolean onTop) {
		int style = mAnimStyle;
		if (style == ANIM_AUTO) {
			// With width 1080, a centre at or left of 270 grows from the left, a centre at or
			// right of 810 grows from the right, and anything between grows from the centre.
			if (anchorX <= screenWidth / 4)
				style = ANIM_GROW_FROM_LEFT;
			else if (anchorX >= screenWidth * 3 / 4)
				style = ANIM_GROW_FROM_RIGHT;
			else
				style = ANIM_GROW_FROM_CENTER;
		}

		switch (style) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left
					: R.style.Animations_PopDownMenu_Left);
			break;
		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right
					: R.style.Animations_PopDownMenu_Right);
			break;
		// Unknown style values also get the centre animation.
		default:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
					: R.style.Animations_PopDownMenu_Center);
			break;
		}
	}
}
