/*
 * Drives PullToRefreshListView and the Radio46214 track title under Robolectric, using made-up
 * touch events and a main looper that only moves when the test advances it. The pull test runs one
 * routine twice: once for a view built with default attributes and once for a view built with mode
 * 2, with the drag direction flipped for the second. Every step that starts an animation or posts
 * work is followed by idle, so the looper settles before anything is asserted. The other tests
 * check that ListActivity reaches the inner list and that the title keeps scrolling after the
 * window loses focus.
 */
package com.mivorio.dev245803.app307264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The pull-to-refresh list and the scrolling track title, as a screen uses them. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {
    /**
     * A plain activity shared by both pull runs; each pullAndComplete call sets it a new content
     * view, so the second run does not see the first run's list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void pullPastTheLoadingRowRefreshesUntilComplete() {
        // Built as inflation builds it: mode 1 by default, mode 2 from the layout's mode attribute.
        pullAndComplete(new PullToRefreshListView(activity, Robolectric.buildAttributeSet().build()), 1);
        pullAndComplete(new PullToRefreshListView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.mode, "2").build()), -1);
    }

    /**
     * A direction of 1 drags downward, because y grows, and -1 drags upward. Both modes get the
     * same 350 px drag. refreshes is a one-element array so that the anonymous listener can count
     * into it.
     */
    private void pullAndComplete(PullToRefreshListView view, int direction) {
        ((android.widget.ListView) view.getRefreshableView()).setAdapter(new ArrayAdapter<String>(
                activity, android.R.layout.simple_list_item_1, new String[] {"One", "Two"}));
        activity.setContentView(view, new ViewGroup.LayoutParams(480, 800));
        final int[] refreshes = {0};
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes[0]++;
            }
        });
        // Lets layout and any posted setup run before the first touch, so the DOWN event lands on
        // a list that is already laid out.
        idle(0);
        String refreshing = activity.getString(R.string.pull_to_refresh_refreshing_label);

        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int i = 1; i <= 10; i++) {
            // For direction 1, move i is at y = 400 + 35·i and is sent 20 ms after the previous
            // one, so the tenth move ends at 750; for -1 it ends at 50.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, 100, 400 + direction * 35 * i, 0));
        }
        // UP is sent at the last move's position, 220 ms after DOWN. The 300 ms idle that follows
        // gives any release animation time to finish before the listener count is checked.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, 100, 400 + direction * 350, 0));
        idle(300);
        assertEquals(1, refreshes[0]);
        assertTrue(shows(view.getRefreshableView(), refreshing)); // the loading row inside the list

        // After completion the refreshing label must be gone from the whole view, not just from
        // the list, and the view must be scrolled back to 0.
        view.onRefreshComplete();
        idle(300);
        assertFalse(shows(view, refreshing));
        assertEquals(0, view.getScrollY());
    }

    @Test
    public void listActivityEmptyViewReachesTheInnerListWithoutRecursing() {
        // The assertSame below holds only if the inner list carries android.R.id.list, which
        // ListActivity looks up when its content changes.
        ListActivity screen = Robolectric.buildActivity(ListActivity.class).setup().get();
        FrameLayout content = new FrameLayout(screen);
        PullToRefreshListView view = new PullToRefreshListView(screen, Robolectric.buildAttributeSet().build());
        TextView empty = new TextView(screen);
        empty.setId(android.R.id.empty);
        empty.setVisibility(View.GONE);
        content.addView(view);
        content.addView(empty);
        screen.setContentView(content); // ListActivity hands @android:id/empty to the inner list's setEmptyView
        assertSame(view.getRefreshableView(), screen.getListView());
        assertSame(empty, screen.getListView().getEmptyView());
        // The empty view was created GONE. Seeing it VISIBLE shows that setEmptyView reached the
        // inner list, which shows the empty view because the list has no adapter.
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void trackTitleMarqueeKeepsRunningWhenFocusGoesElsewhere() {
        Host host = new Host();
        ActivityController<Radio46214> station = Robolectric.buildActivity(Radio46214.class).setup();
        host.run();
        TextView title = (TextView) station.get().findViewById(R.id.track_title);
        // Robolectric never shows its windows, and a marquee runs only on a shown view; it also
        // measures text at 1 px a character, so the title needs more characters than pixels.
        title.onVisibilityAggregated(true);
        StringBuilder text = new StringBuilder();
        // Example: for a title 300 px wide, the loop needs at least 600 characters, so it appends
        // the 42-character phrase 15 times, giving 630 characters.
        while (text.length() < 2 * title.getWidth()) {
            text.append("Radio 46214 now playing a very long title ");
        }
        title.setText(text);
        idle(2000);
        // A running marquee swaps the ellipsis for faded edges.
        assertTrue(title.isHorizontalFadingEdgeEnabled());

        station.windowFocusChanged(false); // a dialog or the notification shade comes up
        // Moving focus to the list also takes it from the title, so the second check shows the
        // marquee depends on neither window focus nor view focus.
        station.get().getListView().requestFocus();
        idle(2000);
        assertTrue(title.isHorizontalFadingEdgeEnabled());
    }

    /**
     * Advances the paused main looper by this much virtual time and runs the tasks that come due;
     * idle(0) runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** True if a shown TextView under view displays text. */
    private static boolean shows(View view, String text) {
        // isShown also requires every ancestor to be visible and the view to be attached, so a
        // label inside a hidden header does not count.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
