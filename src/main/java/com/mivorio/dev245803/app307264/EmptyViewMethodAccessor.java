package com.mivorio.dev245803.app307264;

import android.view.View;

/**
 * Implemented by a refreshable view whose setEmptyView is routed through its pull-to-refresh
 * parent.
 */
public interface EmptyViewMethodAccessor {

    /**
     * Routes the call to the outer pull-to-refresh view.
     */
    void setEmptyView(View emptyView);

    /**
     * Calls the view's own (superclass) setEmptyView.
     */
    void setEmptyViewInternal(View emptyView);
}
