/*
 * Builds the list's first header as a frame in which the zoom view fills the frame and the header
 * view sits at its bottom; the frame is stretched during a pull and animated back on release.
 * pullHeaderToZoom records the frame's resting height at the first step of a pull and then sets a
 * fixed height above it; smoothScrollToTop animates back to that height and returns the frame to
 * wrap_content. The frame's measure lets only the header view decide the resting height.
 */
package com.dratavia.album.widget.pulltozoomview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * PullToZoomBase over a ListView. Its first list header is a frame holding the zoom view,
 * stretched to the frame, and the header view at the frame's bottom.
 */
public class PullToZoomListViewEx extends PullToZoomBase<ListView> {

    /**
     * Spring-back length in milliseconds.
     */
    private static final int RESTORE_DURATION = 200;

    private final FrameLayout mHeaderContainer;
    /**
     * Resting frame height recorded at the first zoom step of a pull; 0 means no pull is in
     * progress.
     */
    private int mHeaderHeight;

    public PullToZoomListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeaderContainer = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The header view alone sets the normal height; the zoom view fills whatever height the frame gets.
                int width = MeasureSpec.getSize(widthMeasureSpec);
                mHeaderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // A fixed height from the layout params arrives as an exact spec and is used as
                // given; otherwise the frame is as tall as the header view.
                int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                        ? MeasureSpec.getSize(heightMeasureSpec) : mHeaderView.getMeasuredHeight();
                // The zoom view always gets the frame's full height, so a taller frame shows more
                // of it.
                mZoomView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                setMeasuredDimension(width, height);
            }
        };
        // Added first, so the header view is drawn on top of it.
        mHeaderContainer.addView(mZoomView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mHeaderContainer.addView(mHeaderView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mHeaderContainer.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Added in the constructor, before setAdapter can be called, as older ListView versions
        // require.
        mRootView.addHeaderView(mHeaderContainer);
    }

    @Override
    protected ListView createRootView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        // The attributes also carry this view's id and visibility; the inner list must not share them.
        listView.setId(View.NO_ID);
        listView.setVisibility(View.VISIBLE);
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        mRootView.setAdapter(adapter);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mRootView.setOnScrollListener(listener);
    }

    @Override
    protected boolean isReadyForPullStart() {
        View first = mRootView.getChildAt(0);
        // Ready when the list is empty, or when its first row, the zoom frame, sits at the top
        // with nothing scrolled off.
        return first == null || (mRootView.getFirstVisiblePosition() == 0 && first.getTop() >= 0);
    }

    @Override
    protected void pullHeaderToZoom(int newScrollValue) {
        // Recorded once per pull, before the frame grows, so later steps measure from the resting
        // height.
        if (mHeaderHeight == 0) {
            mHeaderHeight = mHeaderContainer.getHeight();
        }
        // Example: a resting height of 300 and a value of -50 give a fixed 350; a value of 0 goes
        // back to wrap_content.
        setContainerHeight(newScrollValue == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT
                : mHeaderHeight - newScrollValue);
    }

    @Override
    protected void smoothScrollToTop() {
        final int to = mHeaderHeight;
        // Cleared first, so the next pull records the resting height again.
        mHeaderHeight = 0;
        int from = mHeaderContainer.getHeight();
        // There is nothing to animate when no zoom step was taken or the frame is not taller than
        // its resting height.
        if (to == 0 || from <= to) {
            setContainerHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            return;
        }
        // Example: a frame pulled to 380 with a resting height of 300 animates from 380 down to
        // 300 over 200ms.
        ValueAnimator animator = ValueAnimator.ofInt(from, to).setDuration(RESTORE_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int height = (Integer) animation.getAnimatedValue();
                // Back to wrap_content at the end, so later changes in the header's content resize it.
                setContainerHeight(height <= to ? ViewGroup.LayoutParams.WRAP_CONTENT : height);
            }
        });
        animator.start();
    }

    private void setContainerHeight(int height) {
        ViewGroup.LayoutParams params = mHeaderContainer.getLayoutParams();
        params.height = height;
        mHeaderContainer.setLayoutParams(params);
    }
}
