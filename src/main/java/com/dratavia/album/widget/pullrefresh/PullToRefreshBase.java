/*
 * Places a collapsed header above a refreshable view that the subclass builds, and turns a
 * downward drag that starts at the view's top into header growth. onInterceptTouchEvent watches
 * moves until startDragIfPulled sees a pull past the touch slop while isReadyForPull holds, then
 * takes the gesture so that onTouchEvent sizes the header from the drag. Releasing with the header
 * at full height and a listener set enters the refreshing state; all touches then pass through
 * until onRefreshComplete collapses the header.
 */
package com.dratavia.album.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Vertical layout of a pull header above a scrolling view T. When T is scrolled to its top, a
 * downward drag opens the header; releasing it fully open calls onPullDownToRefresh and keeps
 * the header showing until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /**
     * The header grows by half the finger's distance.
     */
    private static final float FRICTION = 2.0f;

    private final T mRefreshableView;
    private final LinearLayout mHeader;
    private final ProgressBar mHeaderProgress;
    private final TextView mHeaderText;
    /**
     * Full header height, 60dp truncated to pixels; reaching it arms the refresh on release.
     */
    private final int mHeaderHeight;
    private final int mTouchSlop;
    private float mInitialY;
    private boolean mIsBeingDragged;
    /**
     * While this is true, both touch handlers return false and the header stays at full height.
     */
    private boolean mRefreshing;
    private OnRefreshListener2<T> mOnRefreshListener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);

        mHeader = new LinearLayout(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeaderProgress.setVisibility(View.GONE);
        mHeader.addView(mHeaderProgress);
        mHeaderText = new TextView(context);
        mHeaderText.setPadding(mHeaderHeight / 6, 0, 0, 0);
        mHeader.addView(mHeaderText);
        // Starts at height 0, so the header stays hidden until a drag sets its layout height.
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        mRefreshableView = createRefreshableView(context, attrs);
        // Height 0 with weight 1 lets the refreshable view take all the height the header leaves.
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True when the refreshable view shows its first row at the top, so a pull may start.
     */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Callers must call this after handling onPullDownToRefresh; until then touches keep passing
     * through and the header stays open.
     */
    public void onRefreshComplete() {
        mRefreshing = false;
        mHeaderProgress.setVisibility(View.GONE);
        setHeaderHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        // Returning true once dragging has started makes this view take the rest of the gesture
        // away from the child.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                // Consuming the down event keeps the gesture here when no child took it, for
                // example over empty space.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    startDragIfPulled(ev);
                }
                if (mIsBeingDragged) {
                    // Distance is measured from where the drag started, not from the first touch,
                    // and negative values clamp to 0. Example: with a full height of 120px
                    // (density 2), a 240px drag past the start gives 120 and shows the release
                    // text.
                    int height = Math.max(0, Math.round((ev.getY() - mInitialY) / FRICTION));
                    setHeaderHeight(height);
                    mHeaderText.setText(height >= mHeaderHeight ? "松开即可刷新" : "下拉刷新");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // Reads the height set by the last move, so the release decision matches the
                    // text last shown.
                    if (mHeader.getLayoutParams().height >= mHeaderHeight && mOnRefreshListener != null) {
                        startRefreshing();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                return true;
        }
        return false;
    }

    private void startDragIfPulled(MotionEvent ev) {
        if (ev.getY() - mInitialY > mTouchSlop && isReadyForPull()) {
            mIsBeingDragged = true;
            // Resetting the origin here stops the header from jumping by the slop distance.
            mInitialY = ev.getY();
        }
    }

    private void startRefreshing() {
        mRefreshing = true;
        setHeaderHeight(mHeaderHeight);
        mHeaderProgress.setVisibility(View.VISIBLE);
        mHeaderText.setText("正在刷新...");
        // The listener runs after the header is set to full height, on the thread that delivered
        // the touch.
        mOnRefreshListener.onPullDownToRefresh(this);
    }

    private void setHeaderHeight(int height) {
        LayoutParams params = (LayoutParams) mHeader.getLayoutParams();
        // Skipping an unchanged height avoids a layout pass on every move event that changes
        // nothing.
        if (params.height != height) {
            params.height = height;
            mHeader.setLayoutParams(params);
        }
    }
}
