/*
 * A WebView that takes part in nested scrolling as a child by forwarding every
 * NestedScrollingChild call to a NestedScrollingChildHelper. Its touch handling starts a vertical
 * nested scroll on down and offers each move's delta to the parent before and after the view's own
 * scroll. It ends the nested scroll on up, cancel or pointer changes. When the parent moves this
 * view, it shifts event coordinates and the last touch point so gestures stay continuous.
 */
package com.mivorio.dev137436.app441988;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	/**
	 * Total distance the parent has moved this view during the current gesture; reset on each down
	 * and added to incoming events.
	 */
	private int nestedOffsetY;
	/**
	 * Last touch y in view coordinates, corrected for parent moves, used to compute each move's
	 * delta.
	 */
	private int lastTouchY;
	/**
	 * Reused output buffers for the helper calls, so moves allocate no arrays.
	 */
	private final int[] offsetInWindow = new int[2];
	private final int[] consumedScroll = new int[2];
	private NestedScrollingChildHelper nestedHelper;

	public NestedScrollWebView(final Context context) {
		super(context);
		initHelper();
	}

	public NestedScrollWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initHelper();
	}

	public NestedScrollWebView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initHelper();
	}

	private void initHelper() {
		nestedHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(final float velocityX, final float velocityY, final boolean consumed) {
		return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(final float velocityX, final float velocityY) {
		return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(final int dx, final int dy, final int[] consumed, final int[] offsetInWindow) {
		return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed, final int[] offsetInWindow) {
		return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		// Reports only a parent bound for touch scrolling, matching startNestedScroll below.
		return nestedHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return nestedHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean returnValue = false;

		// Copy taken before the offset below, so move handling starts from raw coordinates;
		// recycled at the end.
		final MotionEvent e = MotionEvent.obtain(event);

		final int action = event.getActionMasked();

		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}

		final int y = (int) event.getY();

		event.offsetLocation(0, nestedOffsetY);

		switch (action) {
			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves up: lastTouchY 500 and y 470 give dy 30.
				int dy = lastTouchY - y;

				if (dispatchNestedPreScroll(0, dy, consumedScroll, offsetInWindow)) {
					// The parent's share is removed first: if it consumes 20 of 30, the view
					// scrolls only 10.
					dy -= consumedScroll[1];
					e.offsetLocation(0, offsetInWindow[1]);
					nestedOffsetY += offsetInWindow[1];
				}

				final int oldY = getScrollY();
				lastTouchY = y - offsetInWindow[1];
				// Scrolling is clamped only at the top: oldY 5 and dy -12 give newScrollY 0,
				// dyConsumed -5 and dyUnconsumed -7, which is offered to the parent.
				final int newScrollY = Math.max(0, oldY + dy);
				final int dyConsumed = newScrollY - oldY;
				final int dyUnconsumed = dy - dyConsumed;

				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, offsetInWindow)) {
					lastTouchY -= offsetInWindow[1];
					e.offsetLocation(0, offsetInWindow[1]);
					nestedOffsetY += offsetInWindow[1];
				}

				returnValue = super.onTouchEvent(e);
				break;
			case MotionEvent.ACTION_DOWN:
				lastTouchY = y;
				// Must precede the move dispatches, since the helper sends nothing without an
				// active nested-scroll parent.
				startNestedScroll(SCROLL_AXIS_VERTICAL);

				returnValue = super.onTouchEvent(event);
				break;
			// A second finger landing or lifting ends the nested scroll just like the gesture
			// ending.
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				stopNestedScroll();
				returnValue = super.onTouchEvent(event);
				break;
		}
		e.recycle();

		return returnValue;
	}

	@Override
	public void setNestedScrollingEnabled(final boolean enabled) {
		nestedHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(final int axes) {
		return nestedHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
	}

	@Override
	public void stopNestedScroll() {
		nestedHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
	}
}
