/*
 * ImageView that measures itself square and reports the resulting size to an optional listener, so
 * its owner can size image loading to the cell.
 */
package com.dratavia.album.album.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Square grid cell image that reports its measured size, so the adapter can decode photos to fit.
 */
public class GridImageView extends ImageView {

    public interface OnMeasureListener {
        void onMeasureSize(int width, int height);
    }

    private OnMeasureListener onMeasureListener;

    public GridImageView(Context context) {
        super(context);
    }

    public GridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMeasureListener(OnMeasureListener onMeasureListener) {
        this.onMeasureListener = onMeasureListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec for both dimensions makes the measured height equal the measured
        // width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        if (onMeasureListener != null) {
            // Called on every measure pass, so the listener may receive the same size more than
            // once.
            onMeasureListener.onMeasureSize(getMeasuredWidth(), getMeasuredHeight());
        }
    }
}
