/*
 * Builds a horizontal row holding a spinner and a label inside a FrameLayout and switches the
 * label among three states. Callers change the state through pullToRefresh, releaseToRefresh,
 * refreshing and reset. The showing field records the current state, so each label setter changes
 * the visible text only when its own label is the one showing. The spinner is hidden at
 * construction and by reset, and shown by refreshing; only reset hides it again.
 */
package com.mivorio.dev245803.app307264;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Header (mode 1) or footer (mode 2) row of a pull-to-refresh view: a label, and a small spinner
 * that shows only while refreshing.
 */
public class LoadingLayout extends FrameLayout {
    /**
     * These are values for the showing field. They are unrelated to the mode values 1 and 2 passed
     * to the constructor, even though the numbers overlap.
     */
    private static final int PULL = 0;
    private static final int RELEASE = 1;
    private static final int REFRESHING = 2;

    private final TextView label;
    private final ProgressBar spinner;
    private String releaseLabel;
    private String pullLabel;
    private String refreshingLabel;
    /**
     * Which of the three labels is showing.
     */
    private int showing;

    public LoadingLayout(Context context, int mode, String releaseLabel, String pullLabel, String refreshingLabel) {
        super(context);
        this.releaseLabel = releaseLabel;
        this.pullLabel = pullLabel;
        this.refreshingLabel = refreshingLabel;

        // 10 dp converted to pixels, for example 15 px at density 1.5. It is used for the vertical
        // padding and for the spinner's right margin.
        int pad = Math.round(10 * getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, pad, 0, pad);

        // Small indeterminate spinner. It is set to GONE rather than INVISIBLE, so while hidden it
        // takes no width and the centered row holds only the label.
        spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinnerParams.rightMargin = pad;
        row.addView(spinner, spinnerParams);

        label = new TextView(context);
        row.addView(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The header's content sits at its bottom edge, next to the list; the footer's at its top.
        addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | (mode == 2 ? Gravity.TOP : Gravity.BOTTOM)));
        // Puts the label into the pull state. The three labels must be assigned before this call,
        // because reset reads pullLabel.
        reset();
    }

    public void setReleaseLabel(String releaseLabel) {
        this.releaseLabel = releaseLabel;
        // The text changes now only if this label is the one showing; otherwise the new label
        // appears at the next matching state change.
        if (showing == RELEASE) {
            label.setText(releaseLabel);
        }
    }

    public void setPullLabel(String pullLabel) {
        this.pullLabel = pullLabel;
        if (showing == PULL) {
            label.setText(pullLabel);
        }
    }

    public void setRefreshingLabel(String refreshingLabel) {
        this.refreshingLabel = refreshingLabel;
        if (showing == REFRESHING) {
            label.setText(refreshingLabel);
        }
    }

    /**
     * Back to the idle state: pull label, no spinner.
     */
    public void reset() {
        spinner.setVisibility(GONE);
        pullToRefresh();
    }

    public void pullToRefresh() {
        showing = PULL;
        label.setText(pullLabel);
    }

    public void releaseToRefresh() {
        showing = RELEASE;
        label.setText(releaseLabel);
    }

    public void refreshing() {
        showing = REFRESHING;
        label.setText(refreshingLabel);
        spinner.setVisibility(VISIBLE);
    }
}
