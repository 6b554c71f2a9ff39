/*
 * Turns vertical drags on a child view into pull-to-refresh gestures. Touches pass through
 * onInterceptTouchEvent and onTouchEvent, which hand moves to startDragIfPulled until a drag
 * starts and to pullEvent after that; lifting the finger calls onRelease, which either enters
 * REFRESHING and calls the listener or springs back. The state field walks PULL_TO_REFRESH,
 * RELEASE_TO_REFRESH and REFRESHING, and the loading layouts are told of each change. The layout
 * scrolls itself, by direct scrollTo while dragging and by SmoothScroll runnables on a main-thread
 * handler otherwise. onRefreshComplete must follow a refresh, or no new pull can start.
 */
package com.mivorio.dev245803.app307264;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

/**
 * Vertical LinearLayout holding a refreshable view between a header (mode 1 or 3) and a footer
 * (mode 2 or 3) loading layout, both hidden by negative padding. Pulling the view past its edge
 * scrolls this layout to reveal the loading layout; releasing it beyond the header height starts a
 * refresh, which onRefreshComplete ends.
 */
public abstract class PullToRefreshBase extends LinearLayout {

    /**
     * Called once a pull released past the header height has entered the refreshing state.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * A drag starts in PULL_TO_REFRESH and moves to RELEASE_TO_REFRESH once pulled beyond
     * headerHeight. A release there moves to REFRESHING until onReset runs.
     */
    private static final int PULL_TO_REFRESH = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    /**
     * The layout moves by the finger distance divided by this.
     */
    private static final float FRICTION = 2.0f;
    /**
     * Length in milliseconds of every smoothScrollTo animation.
     */
    private static final int SCROLL_DURATION = 200;

    protected View refreshableView;

    /**
     * Bit mask of allowed pulls: bit 1 is the header, bit 2 the footer, so 3 allows both. The
     * touch code tests it with &, while init compares exact values.
     */
    private int mode;
    /**
     * The edge the current or last pull used (1 or 2); it picks the scroll sign and which loading
     * layout to update.
     */
    private int currentMode;
    private int state = PULL_TO_REFRESH;
    private LoadingLayout headerLayout;
    private LoadingLayout footerLayout;
    /**
     * Measured height of the loading layout. It is both the hidden padding at each end and the
     * pull distance that arms a refresh.
     */
    private int headerHeight;
    /**
     * When true, touches during a refresh are intercepted and consumed, so the inner view cannot
     * scroll; when false they pass through to it.
     */
    private boolean disableScrollingWhileRefreshing;
    private OnRefreshListener onRefreshListener;

    private int touchSlop;
    private float downX;
    private float downY;
    /**
     * Y at which the drag began, after the slop was crossed; pull distance is measured from here,
     * not from downY.
     */
    private float startY;
    private boolean isBeingDragged;

    /**
     * Animation steps run on the main looper, the same thread that scrolls the view during
     * touches.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Interpolator interpolator = new DecelerateInterpolator();
    /**
     * The running animation, if any; it is kept so that a new scroll or a drag can cancel it.
     */
    private SmoothScroll smoothScroll;

    public PullToRefreshBase(Context context) {
        super(context);
        this.mode = 1;
        init(context, null);
    }

    public PullToRefreshBase(Context context, int mode) {
        super(context);
        this.mode = mode;
        init(context, null);
    }

    /**
     * The mode comes from the layout's mode attribute (1 header, 2 footer, 3 both), default 1.
     */
    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        this.mode = a.getInt(R.styleable.PullToRefresh_mode, 1);
        a.recycle();
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        // Mode 3 starts at the header, so currentMode stays 1 until a pull up happens.
        currentMode = mode == 2 ? 2 : 1;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        refreshableView = createRefreshableView(context, attrs);
        // Zero height with weight 1 lets the inner view take all the space the loading layouts
        // leave.
        addView(refreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        String releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
        String pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
        String refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
        if (mode == 1 || mode == 3) {
            headerLayout = new LoadingLayout(context, 1, releaseLabel, pullLabel, refreshingLabel);
            // Index 0 puts the header above the inner view; the footer is appended below it.
            addView(headerLayout, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (mode == 2 || mode == 3) {
            footerLayout = new LoadingLayout(context, 2, releaseLabel, pullLabel, refreshingLabel);
            addView(footerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Both layouts share one height, taken from whichever exists; only modes 1, 2 and 3 create
        // a layout to measure.
        LoadingLayout measured = headerLayout != null ? headerLayout : footerLayout;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measured.measure(unspecified, unspecified);
        headerHeight = measured.getMeasuredHeight();
        // Negative padding equal to the layout height pushes the header above the top edge and the
        // footer below the bottom, so at scroll 0 neither shows. Scrolling to -headerHeight or
        // +headerHeight brings one fully into view.
        setPadding(getPaddingLeft(), headerLayout != null ? -headerHeight : 0,
                getPaddingRight(), footerLayout != null ? -headerHeight : 0);
    }

    protected abstract View createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullDown();

    protected abstract boolean isReadyForPullUp();

    public final View getRefreshableView() {
        return refreshableView;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * 1 while pulling (or refreshing) at the header, 2 at the footer.
     */
    protected final int getCurrentMode() {
        return currentMode;
    }

    public final void setDisableScrollingWhileRefreshing(boolean disableScrollingWhileRefreshing) {
        this.disableScrollingWhileRefreshing = disableScrollingWhileRefreshing;
    }

    public final void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    /**
     * Ends a refresh started by a pull.
     */
    public final void onRefreshComplete() {
        // Calls made outside a refresh are ignored, so an extra completion cannot disturb a pull
        // in progress.
        if (state == REFRESHING) {
            onReset();
        }
    }

    /**
     * Each label setter updates every loading layout present, so header and footer always show the
     * same text.
     */
    public void setReleaseLabel(String releaseLabel) {
        if (headerLayout != null) {
            headerLayout.setReleaseLabel(releaseLabel);
        }
        if (footerLayout != null) {
            footerLayout.setReleaseLabel(releaseLabel);
        }
    }

    public void setPullLabel(String pullLabel) {
        if (headerLayout != null) {
            headerLayout.setPullLabel(pullLabel);
        }
        if (footerLayout != null) {
            footerLayout.setPullLabel(pullLabel);
        }
    }

    public void setRefreshingLabel(String refreshingLabel) {
        if (headerLayout != null) {
            headerLayout.setRefreshingLabel(refreshingLabel);
        }
        if (footerLayout != null) {
            footerLayout.setRefreshingLabel(refreshingLabel);
        }
    }

    /**
     * Marks both loading layouts as refreshing and, if asked, scrolls so the active one is fully
     * shown: -headerHeight reveals the header, +headerHeight the footer.
     */
    protected void setRefreshingInternal(boolean doScroll) {
        state = REFRESHING;
        if (headerLayout != null) {
            headerLayout.refreshing();
        }
        if (footerLayout != null) {
            footerLayout.refreshing();
        }
        if (doScroll) {
            smoothScrollTo(currentMode == 2 ? headerHeight : -headerHeight);
        }
    }

    /**
     * Returns to the idle state and scrolls back to 0, hiding both loading layouts; the labels on
     * both are reset, whichever edge was used.
     */
    protected void onReset() {
        state = PULL_TO_REFRESH;
        isBeingDragged = false;
        if (headerLayout != null) {
            headerLayout.reset();
        }
        if (footerLayout != null) {
            footerLayout.reset();
        }
        smoothScrollTo(0);
    }

    protected final LoadingLayout getHeaderLayout() {
        return headerLayout;
    }

    protected final LoadingLayout getFooterLayout() {
        return footerLayout;
    }

    protected final int getHeaderHeight() {
        return headerHeight;
    }

    /**
     * Negative y reveals the header, positive y the footer.
     */
    protected final void setHeaderScroll(int y) {
        scrollTo(0, y);
    }

    /**
     * Animates the scroll to y over SCROLL_DURATION ms, replacing any running animation.
     */
    protected final void smoothScrollTo(int y) {
        stopSmoothScroll();
        // No animation is queued when the view is already at the target.
        if (getScrollY() != y) {
            smoothScroll = new SmoothScroll(getScrollY(), y);
            handler.post(smoothScroll);
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing no pull can start; the return value alone decides whether the inner
        // view still gets touches.
        if (state == REFRESHING) {
            return disableScrollingWhileRefreshing;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Each new touch clears the drag flag, so state from an earlier gesture cannot
                // carry over.
                isBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isBeingDragged) {
                    startDragIfPulled(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                break;
        }
        // Returning true takes the rest of the gesture from the child, and later events arrive at
        // onTouchEvent.
        return isBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (state == REFRESHING) {
            return disableScrollingWhileRefreshing;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch; keep the events if a pull could start.
                downX = event.getX();
                downY = event.getY();
                // For example, mode 3 with a list scrolled away from both edges returns false, and
                // the gesture is dropped here.
                return ((mode & 1) != 0 && isReadyForPullDown()) || ((mode & 2) != 0 && isReadyForPullUp());
            case MotionEvent.ACTION_MOVE:
                if (!isBeingDragged) {
                    startDragIfPulled(event);
                }
                // Checked again because startDragIfPulled may have begun the drag on this very
                // event.
                if (isBeingDragged) {
                    pullEvent(event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a real drag ends in onRelease; a tap that never crossed the slop falls
                // through and returns false.
                if (isBeingDragged) {
                    isBeingDragged = false;
                    onRelease();
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Starts a drag when the finger has moved mostly vertically past the touch slop, in a
     * direction the mode allows, while the view sits at that edge.
     */
    private void startDragIfPulled(MotionEvent event) {
        float dy = event.getY() - downY;
        // With a touch slop of 16, moving 20 down and 5 sideways starts a drag; moving 20 down and
        // 25 sideways does not, and the gesture stays with the child.
        if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(event.getX() - downX)) {
            return;
        }
        // The direction picks the edge: downward pulls reveal the header, upward pulls the footer,
        // each only if its mode bit is set and the list sits at that edge.
        if (dy > 0 && (mode & 1) != 0 && isReadyForPullDown()) {
            currentMode = 1;
        } else if (dy < 0 && (mode & 2) != 0 && isReadyForPullUp()) {
            currentMode = 2;
        } else {
            return;
        }
        isBeingDragged = true;
        startY = event.getY();
        // A spring-back still running would fight the finger, so it is cancelled.
        stopSmoothScroll();
    }

    /**
     * Moves the layout with the finger and flips the label as the pull passes the header height.
     */
    private void pullEvent(float y) {
        // With startY 100 and the finger at 250 in header mode, pull is round(150 / 2) = 75 and
        // the scroll is -75. Moving the other way clamps to 0 rather than scrolling the wrong
        // layout into view.
        int pull = Math.round(Math.max(0, currentMode == 2 ? startY - y : y - startY) / FRICTION);
        setHeaderScroll(currentMode == 2 ? pull : -pull);
        LoadingLayout layout = currentMode == 2 ? footerLayout : headerLayout;
        // With headerHeight 60, a pull of 75 arms a refresh and flips the label; dropping back to
        // 60 or less disarms it.
        if (state == PULL_TO_REFRESH && pull > headerHeight) {
            state = RELEASE_TO_REFRESH;
            layout.releaseToRefresh();
        } else if (state == RELEASE_TO_REFRESH && pull <= headerHeight) {
            state = PULL_TO_REFRESH;
            layout.pullToRefresh();
        }
    }

    /**
     * Past the header height a release refreshes; with no listener to end that refresh it springs
     * straight back through onReset. Otherwise the layout springs back.
     */
    private void onRelease() {
        if (state == RELEASE_TO_REFRESH) {
            setRefreshingInternal(true);
            if (onRefreshListener != null) {
                onRefreshListener.onRefresh();
            } else {
                // Without a listener nothing would call onRefreshComplete, so the state is reset
                // at once; its scroll to 0 replaces the one just started.
                onReset();
            }
        } else {
            // Not pulled far enough, so the state is still PULL_TO_REFRESH and the loading layout
            // is simply hidden again.
            smoothScrollTo(0);
        }
    }

    private void stopSmoothScroll() {
        if (smoothScroll != null) {
            // Removing the posted runnable ends the frame chain, since each step reposts itself.
            handler.removeCallbacks(smoothScroll);
            smoothScroll = null;
        }
    }

    /**
     * One animation from one scroll value to another, stepping once per frame.
     */
    private final class SmoothScroll implements Runnable {
        private final int from;
        private final int to;
        /**
         * The start time is taken at construction, so elapsed time counts from the moment
         * smoothScrollTo queued the animation.
         */
        private final long start = SystemClock.uptimeMillis();

        SmoothScroll(int from, int to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public void run() {
            // Progress t is clamped to 1. With the decelerate curve 1-(1-t)^2, a scroll from 0 to
            // -60 gives t 0.5 at 100 ms, factor 0.75 and scroll -45.
            float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) SCROLL_DURATION);
            setHeaderScroll(from + Math.round((to - from) * interpolator.getInterpolation(t)));
            if (t < 1f) {
                // The next step runs about one frame later; once t reaches 1 the exact target has
                // been set and the chain stops.
                handler.postDelayed(this, 16);
            }
        }
    }
}
