/*
 * Wraps ViewPager so that one flag decides whether touches reach its swipe handling. While the
 * flag is off, both handlers return false and the pager takes no part in the gesture.
 */
package com.dorvatix.edrem;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off, so a zoomed page can be panned instead of paged.
 */
public class MangaViewPager extends ViewPager {
	private boolean pagingEnabled = true;

	public MangaViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	public boolean getPagingEnabled() {
		return pagingEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The && short-circuits, so when paging is off the superclass never sees the event and
		// does not start tracking a drag.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}
}
