/*
 * Gives PullToRefreshBase its edge tests for an inner AdapterView. A pull down may start when the
 * list is empty or its first row sits fully below the top padding. A pull up may start when the
 * last row is visible and ends above the bottom padding. Subclasses still create the inner view,
 * and it must be an AdapterView, since every method here casts to it.
 */
package com.mivorio.dev245803.app307264;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

/**
 * Pull-to-refresh base for an AdapterView: knows when the list sits at its top or bottom edge, and
 * routes setEmptyView to the inner view.
 */
public abstract class PullToRefreshAdapterViewBase extends PullToRefreshBase {

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
    }

    public PullToRefreshAdapterViewBase(Context context, int mode) {
        super(context, mode);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the inner view's empty view. An EmptyViewMethodAccessor routes its own setEmptyView
     * here, so only its setEmptyViewInternal may be called.
     */
    public final void setEmptyView(View emptyView) {
        if (refreshableView instanceof EmptyViewMethodAccessor) {
            ((EmptyViewMethodAccessor) refreshableView).setEmptyViewInternal(emptyView);
        } else {
            ((AdapterView<?>) refreshableView).setEmptyView(emptyView);
        }
    }

    @Override
    protected boolean isReadyForPullDown() {
        AdapterView<?> view = (AdapterView<?>) refreshableView;
        if (view.getCount() == 0) {
            return true;
        }
        // Being the first visible position is not enough, because the row may be partly scrolled
        // off; its top is compared with the padding.
        if (view.getFirstVisiblePosition() == 0) {
            View first = view.getChildAt(0);
            return first != null && first.getTop() >= view.getPaddingTop();
        }
        return false;
    }

    @Override
    protected boolean isReadyForPullUp() {
        AdapterView<?> view = (AdapterView<?>) refreshableView;
        int last = view.getLastVisiblePosition();
        if (last == view.getCount() - 1) {
            // Child indices count from the first visible row, so position 9 with first visible 4
            // is child 5.
            View lastChild = view.getChildAt(last - view.getFirstVisiblePosition());
            return lastChild != null && lastChild.getBottom() <= view.getHeight() - view.getPaddingBottom();
        }
        return false;
    }
}
