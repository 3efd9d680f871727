/*
 * Inflates a zoom view and a header view for the subclass to place, adds the subclass's scrolling
 * root view at full size, and turns a mostly vertical downward drag that begins while
 * isReadyForPullStart holds into zoom steps. Each move passes a value of zero or less to
 * pullHeaderToZoom and then to the listener; release calls smoothScrollToTop and then
 * onPullZoomEnd. The subclass decides how the value changes the header, while this class detects
 * the gesture.
 */
package com.dratavia.album.widget.pulltozoomview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.dratavia.album.R;

/**
 * Hosts a scrolling view T whose top carries a header over a zoom (background) view. Pulling
 * down while T is at its top stretches the header area; releasing springs it back.
 * The header and zoom views are the home page's layout_home_page_header_foreground and
 * layout_home_page_header_background.
 */
public abstract class PullToZoomBase<T extends View> extends LinearLayout {

    public interface OnPullZoomListener {
        /**
         * @param newScrollValue the pull distance after friction, negative while pulling down
         */
        void onPullZooming(int newScrollValue);

        void onPullZoomEnd();
    }

    /**
     * The header stretches by half the finger's distance.
     */
    private static final float FRICTION = 2.0f;

    protected final T mRootView;
    protected final View mHeaderView;
    protected final View mZoomView;
    private final int mTouchSlop;
    private float mInitialY, mInitialX;
    private boolean mIsZooming;
    private OnPullZoomListener mOnPullZoomListener;

    public PullToZoomBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Both views are inflated without a parent, so the layout params they get come from the
        // subclass when it adds them, not from their XML root.
        mZoomView = inflater.inflate(R.layout.layout_home_page_header_background, null, false);
        mHeaderView = inflater.inflate(R.layout.layout_home_page_header_foreground, null, false);
        // createRootView runs inside this constructor, before any field of the subclass is
        // assigned, so it can use only its arguments and the fields set above.
        mRootView = createRootView(context, attrs);
        addView(mRootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRootView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    /**
     * @param newScrollValue negative pull distance; 0 restores the normal header height
     */
    protected abstract void pullHeaderToZoom(int newScrollValue);

    protected abstract void smoothScrollToTop();

    public void setOnPullZoomListener(OnPullZoomListener listener) {
        mOnPullZoomListener = listener;
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public T getPullRootView() {
        return mRootView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = ev.getX();
                mInitialY = ev.getY();
                mIsZooming = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startZoomIfPulled(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsZooming = false;
                break;
        }
        // The gesture is taken only after a pull is recognised, so taps and upward scrolls stay
        // with the root view.
        return mIsZooming;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = ev.getX();
                mInitialY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsZooming) {
                    startZoomIfPulled(ev);
                }
                if (mIsZooming) {
                    // Clamped to 0 when the finger goes above the drag start, then halved: a 100px
                    // downward drag gives -50, while an upward one gives 0, which restores the
                    // normal header.
                    int newScrollValue = Math.round(Math.min(mInitialY - ev.getY(), 0) / FRICTION);
                    pullHeaderToZoom(newScrollValue);
                    if (mOnPullZoomListener != null) {
                        mOnPullZoomListener.onPullZooming(newScrollValue);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsZooming) {
                    mIsZooming = false;
                    // Runs on cancel as well as on up, so a gesture taken away by a parent still
                    // restores the header.
                    smoothScrollToTop();
                    if (mOnPullZoomListener != null) {
                        mOnPullZoomListener.onPullZoomEnd();
                    }
                }
                return true;
        }
        return false;
    }

    private void startZoomIfPulled(MotionEvent ev) {
        float dy = ev.getY() - mInitialY;
        // Needs a downward move past the touch slop that is larger than the sideways move, so
        // horizontal swipes never zoom; the origin is reset so the header grows from its normal
        // height.
        if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mInitialX) && isReadyForPullStart()) {
            mIsZooming = true;
            mInitialY = ev.getY();
        }
    }
}
