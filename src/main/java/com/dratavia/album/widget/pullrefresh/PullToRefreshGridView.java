/*
 * Supplies a GridView built from this layout's attributes as the refreshable view and reports,
 * from the grid's scroll position, whether a pull may start. It also forwards adapter and
 * item-click setup, and reports the end of the list once scrolling settles.
 */
package com.dratavia.album.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Pull-to-refresh around a GridView. The grid takes the GridView attributes of the layout tag.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView gridView = new GridView(context, attrs);
        // The attributes also carry this view's id and visibility; the inner grid must not share them.
        gridView.setId(View.NO_ID);
        gridView.setVisibility(View.VISIBLE);
        return gridView;
    }

    @Override
    protected boolean isReadyForPull() {
        GridView gridView = getRefreshableView();
        View first = gridView.getChildAt(0);
        // An empty grid has no child and can always be pulled; otherwise the first item must be
        // position 0 with its top not above the top padding, so the grid is fully scrolled up.
        return first == null
                || (gridView.getFirstVisiblePosition() == 0 && first.getTop() >= gridView.getPaddingTop());
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    /**
     * Calls the listener when scrolling stops with the last item on screen.
     */
    public void setOnLastItemVisibleListener(final OnLastItemVisibleListener listener) {
        // Replaces any scroll listener set on the grid before.
        getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean lastItemVisible;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only when scrolling comes to rest, so one fling reports once rather than
                // on every scroll frame.
                if (scrollState == SCROLL_STATE_IDLE && lastItemVisible) {
                    listener.onLastItemVisible();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the visible range reaches within one item of the end. Example: 20
                // items with first visible 12 and 7 visible gives 19, which is >= 19.
                lastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
            }
        });
    }
}
