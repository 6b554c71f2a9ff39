/*
 * Supplies a ListView as the refreshable view of a pull-to-refresh container and puts in-list
 * copies of the loading indicator into it as a header row, a footer row or both, chosen by
 * getMode(). When refreshing starts, setRefreshingInternal hides the container's own header or
 * footer layout, shows and starts the matching in-list copy, and scrolls the list to it. onReset
 * swaps the two back before calling the base reset. The label setters update the in-list copies as
 * well as the base view, and InnerListView sends empty-view calls to the outer view.
 */
package com.mivorio.dev245803.app307264;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase {

   /**
    * Created only when the mode is 1 or 3 (footer: 2 or 3), and null otherwise, which is why every
    * label setter checks it for null.
    */
   private LoadingLayout headerLoadingView;
   private LoadingLayout footerLoadingView;

   @Override
   protected final View createRefreshableView(Context context, AttributeSet attrs) {
      ListView lv = new InnerListView(context, attrs);

      int mode;
      String pullLabel, refreshingLabel, releaseLabel;
      mode = getMode();
      pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
      refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
      releaseLabel = context.getString(R.string.pull_to_refresh_release_label);

      // Modes 1 and 3 get a header loading view, modes 2 and 3 a footer loading view
      if (mode == 1 || mode == 3) {
         // Each loading view sits inside its own FrameLayout row and starts GONE, so the row takes
         // no visible space until setRefreshingInternal shows it.
         FrameLayout fl = new FrameLayout(context);

         this.headerLoadingView = new LoadingLayout(context, 1, releaseLabel, pullLabel, refreshingLabel);
         fl.addView(headerLoadingView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         this.headerLoadingView.setVisibility(View.GONE);
         lv.addHeaderView(fl);
      }

      if (mode == 2 || mode == 3) {
         FrameLayout fl = new FrameLayout(context);
         this.footerLoadingView = new LoadingLayout(context, 2, releaseLabel, pullLabel, refreshingLabel);
         fl.addView(this.footerLoadingView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         footerLoadingView.setVisibility(View.GONE);
         lv.addFooterView(fl);
      }

      // Gives the list the platform's standard list id, android.R.id.list.
      lv.setId(android.R.id.list);
      return lv;
   }

   public PullToRefreshListView(Context context) {
      super(context);
      // Each constructor leaves scrolling enabled while a refresh runs.
      setDisableScrollingWhileRefreshing(false);
   }

   public PullToRefreshListView(Context context, int mode) {
      super(context, mode);
      setDisableScrollingWhileRefreshing(false);
   }

   public PullToRefreshListView(Context context, AttributeSet attrs) {
      super(context, attrs);
      setDisableScrollingWhileRefreshing(false);
   }

   @Override
   public ContextMenu.ContextMenuInfo getContextMenuInfo() {
      // InnerListView re-exposes ListView's protected getContextMenuInfo as public so the outer
      // view can return the list's menu info.
      return ((InnerListView) getRefreshableView()).getContextMenuInfo();
   }

   @Override
   public void setReleaseLabel(String releaseLabel) {
      super.setReleaseLabel(releaseLabel);

      if (null != this.headerLoadingView) {
         this.headerLoadingView.setReleaseLabel(releaseLabel);
      }

      if (null != this.footerLoadingView) {
         this.footerLoadingView.setReleaseLabel(releaseLabel);
      }
   }

   @Override
   public void setPullLabel(String pullLabel) {
      super.setPullLabel(pullLabel);

      if (null != this.headerLoadingView) {
         this.headerLoadingView.setPullLabel(pullLabel);
      }

      if (null != this.footerLoadingView) {
         this.footerLoadingView.setPullLabel(pullLabel);
      }
   }

   @Override
   public void setRefreshingLabel(String refreshingLabel) {
      super.setRefreshingLabel(refreshingLabel);

      if (null != this.headerLoadingView) {
         this.headerLoadingView.setRefreshingLabel(refreshingLabel);
      }

      if (null != this.footerLoadingView) {
         this.footerLoadingView.setRefreshingLabel(refreshingLabel);
      }
   }

   @Override
    protected void setRefreshingInternal(boolean doScroll) {
        // The base class always gets false, so it never scrolls itself; any scrolling is done
        // below from this method's own doScroll.
        super.setRefreshingInternal(false);

        LoadingLayout originalLoadingLayout, listViewLoadingLayout;
        int selection, scrollToY;

        switch (this.getCurrentMode()) {
            case 2:
                originalLoadingLayout = getFooterLayout();
                listViewLoadingLayout = this.footerLoadingView;
                // getCount() includes header and footer rows, so the last index is the footer row:
                // 10 items plus one header and one footer give a count of 12 and a selection of
                // 11.
                selection = ((ListView) refreshableView).getCount() - 1;
                scrollToY = getScrollY() - getHeaderHeight();
                break;
            default:
                originalLoadingLayout = getHeaderLayout();
                listViewLoadingLayout = this.headerLoadingView;
                // Shifts the current scroll by one header height, down here and up in mode 2; for
                // example, scrollY -80 with header height 80 gives 0.
                scrollToY = getScrollY() + getHeaderHeight();
                selection = 0;
                break;
        }

        if (doScroll) {
            setHeaderScroll(scrollToY);
         }

        // INVISIBLE keeps the original layout's space while the in-list copy takes over showing
        // the refreshing state.
        originalLoadingLayout.setVisibility(View.INVISIBLE);
        listViewLoadingLayout.setVisibility(View.VISIBLE);
        listViewLoadingLayout.refreshing();

        if (doScroll) {
            // Make sure the ListView is scrolled to show the loading
            // header/footer
            ((ListView) refreshableView).setSelection(selection);

            // Smooth scroll as normal
            smoothScrollTo(0);
        }
    }

    @Override
    protected final void onReset() {
        LoadingLayout originalLoadingLayout, listViewLoadingLayout;
        boolean doScroll;
        int scrollToHeight;

        int headerHeight = getHeaderHeight();
        switch (this.getCurrentMode()) {
            case 2:
                originalLoadingLayout = getFooterLayout();
                listViewLoadingLayout = footerLoadingView;
                scrollToHeight = headerHeight;
                // The compensating scroll (+headerHeight in mode 2, -headerHeight otherwise) is
                // applied only when isReadyForPullUp or isReadyForPullDown returns true.
                doScroll = isReadyForPullUp();
                break;
            default:
                originalLoadingLayout = getHeaderLayout();
                listViewLoadingLayout = headerLoadingView;
                scrollToHeight = -headerHeight;
                doScroll = isReadyForPullDown();
                break;
        }

        originalLoadingLayout.setVisibility(View.VISIBLE);

        if (doScroll) {
            setHeaderScroll(scrollToHeight);
        }

        listViewLoadingLayout.setVisibility(View.GONE);
        // The in-list copy is hidden first; the base reset runs last.
        super.onReset();
    }

    final class InnerListView extends ListView implements EmptyViewMethodAccessor {

        public InnerListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public final void setEmptyView(View emptyView) {
            // Outer view handles the empty view; it can reach the real ListView behaviour through
            // setEmptyViewInternal.
            PullToRefreshListView.this.setEmptyView(emptyView);
        }

        @Override
        public final void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }

        @Override
        public final ContextMenu.ContextMenuInfo getContextMenuInfo() {
            return super.getContextMenuInfo();
        }
    }
}
