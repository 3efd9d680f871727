/*
 * FrameLayout with three children: the left menu, added at index 0; the right view, kept GONE; and
 * the center page. showLeftView animates the center page's translationX between 0 and mMenuWidth.
 * The menu is made visible before an opening slide and hidden only after a closing slide ends.
 * onMeasure recomputes mMenuWidth from the given width on each pass and forces the menu's layout
 * width to match. showLeftView does nothing until both the left and center views are set.
 */
package com.dratavia.album.main.url;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Holds a left menu under the center page. Opening slides the center page right by the menu
 * width, uncovering the menu; the right view is attached (for its fragment) but kept hidden.
 */
public class SlidingMenu extends FrameLayout {

    private static final int ANIM_DURATION = 250;

    private View mLeftView;
    private View mCenterView;
    private ToggleListener mToggleListener;
    /**
     * Tracks the requested state and is updated before the animation starts, so a repeated call
     * with the same value returns early.
     */
    private boolean mLeftShown;
    private int mMenuWidth;

    public SlidingMenu(Context context) {
        super(context);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLeftView(View view) {
        mLeftView = view;
        // Index 0 puts the menu first in drawing order, beneath the views added after it.
        addView(view, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        view.setVisibility(View.INVISIBLE);
    }

    public void setRightView(View view) {
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        view.setVisibility(View.GONE);
    }

    public void setCenterView(View view) {
        mCenterView = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setToggleListener(ToggleListener listener) {
        mToggleListener = listener;
    }

    public void showLeftView(boolean show) {
        // Returns without animating when either view is missing, or when the menu is already in
        // the requested state.
        if (mLeftView == null || mCenterView == null || show == mLeftShown) {
            return;
        }
        mLeftShown = show;
        // Only the end value is given, so the animation starts from the current translation; a
        // toggle in mid-slide continues from where the page is.
        ObjectAnimator anim = ObjectAnimator.ofFloat(mCenterView, "translationX", show ? mMenuWidth : 0)
                .setDuration(ANIM_DURATION);
        if (show) {
            mLeftView.setVisibility(View.VISIBLE);
        } else {
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Checks mLeftShown again because the menu may be reopened before this closing
                    // slide ends; hiding it then would blank an open menu.
                    if (!mLeftShown) {
                        mLeftView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        anim.start();
        if (mToggleListener != null) {
            // The listener is told at the start of the slide, not after it ends.
            mToggleListener.isToggleOpen(show);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The menu takes four fifths of the width, leaving a strip of the page visible beside it.
        mMenuWidth = MeasureSpec.getSize(widthMeasureSpec) * 4 / 5;
        // Example: a 1080-pixel-wide spec gives 864. The layout params are written before
        // super.onMeasure, so the menu is measured at that width.
        if (mLeftView != null && mLeftView.getLayoutParams().width != mMenuWidth) {
            mLeftView.getLayoutParams().width = mMenuWidth;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
