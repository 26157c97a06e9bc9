/*
 * A vertical page indicator that draws count squares down the left edge. The one at currentIndex
 * is larger and uses the active colour.
 */
package com.caltaren.app.container;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.iptvhub.app.R;

public class PageControl extends View {

	private Paint activePaint;
	private Paint inactivePaint;

	/**
	 * Field initialisers run before the constructor body, so both sizes are ready when spacing is
	 * derived from them.
	 */
	private int activeSize = getResources().getDimensionPixelSize(R.dimen.active_page_indicator_size);
	private int inactiveSize = getResources().getDimensionPixelSize(R.dimen.inactive_page_indicator_size);

	private int spacing;
	private int itemSize;
	private int currentIndex;
	private int count;

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Half the size difference, which is how far a small square is moved down within its slot.
		spacing = (activeSize - inactiveSize) / 2;
		itemSize = activeSize;

		activePaint = new Paint();
		activePaint.setColor(getResources().getColor(R.color.text_color_active));

		inactivePaint = new Paint();
		inactivePaint.setColor(getResources().getColor(R.color.text_color_inactive));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Every slot has the same pitch, activeSize + itemSize. With active 12 and inactive 8,
		// spacing is 2: an active first square covers 0..12, and the next inactive one covers
		// 26..34, giving a pitch of 24.
		int y = spacing;
		for (int i = 0; i < count; i++) {
			if (i == currentIndex) {
				y -= spacing;
				canvas.drawRect(0, y, activeSize, y + activeSize, activePaint);
				y += activeSize + itemSize + spacing;
			} else {
				canvas.drawRect(0, y, inactiveSize, y + inactiveSize, inactivePaint);
				y += inactiveSize + itemSize + 2*spacing;
			}
		}
	}

	public void setCount(int count) {
		this.count = count;
		// onMeasure is not overridden, so the requested layout does not change this view's size
		// from the count.
		requestLayout();
	}

	public void setCurrentItem(int ix) {
		currentIndex = ix;
		// Redraws without a new layout, because the slot pitch does not depend on which square is
		// active.
		invalidate();
	}
}
