/*
 * Draws a circular progress ring. setProgress clamps the value and schedules a redraw. onDraw
 * holds the same lock as setProgress and strokes a faint full circle, then a white arc for the
 * share done, then the percentage centred inside.
 */
package com.dratavia.album.widget.rounder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring progress indicator: a faint full ring, an arc for the progress from twelve o'clock, and
 * the percentage in the middle.
 */
public class RoundProgressBar extends View {

    private static final int MAX = 100;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final float mRoundWidth;
    private int mProgress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Ring thickness and text size scale with screen density, so at density 2 the ring is 6 px
        // wide and the text is 28 px.
        mRoundWidth = 3 * density;
        mPaint.setTextSize(14 * density);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * May be called from any thread.
     */
    public synchronized void setProgress(int progress) {
        // Clamps to 0..MAX, so 150 shows as 100% and -5 as 0%.
        mProgress = Math.max(0, Math.min(progress, MAX));
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float center = getWidth() / 2f;
        // Keeps the stroke width inside the view: a 100×80 view with a 6 px ring gets radius 34. A
        // view too small for the ring draws nothing.
        float radius = Math.min(getWidth(), getHeight()) / 2f - mRoundWidth;
        if (radius <= 0) {
            return;
        }
        float centerY = getHeight() / 2f;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRoundWidth);
        mPaint.setColor(0x55FFFFFF);
        canvas.drawCircle(center, centerY, radius, mPaint);

        mPaint.setColor(Color.WHITE);
        mOval.set(center - radius, centerY - radius, center + radius, centerY + radius);
        // Starts at -90 degrees, which is twelve o'clock, and sweeps clockwise; progress 25 sweeps
        // 90 degrees.
        canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(0);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centres the text's height on centerY.
        canvas.drawText(mProgress + "%", center, centerY - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
    }
}
