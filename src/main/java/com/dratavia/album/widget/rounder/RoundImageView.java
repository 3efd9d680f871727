/*
 * Replaces ImageView drawing with a shape filled by a shader. onDraw gets a bitmap from the
 * current drawable and center-crops it into either a square (circle type) or the full content box
 * (rounded rectangle). It fills the shape with that bitmap, then fills the same shape again with
 * the cover colour if one is set. Drawables that are not bitmaps are rendered into a cached
 * bitmap, which is rebuilt only when the drawable instance changes.
 */
package com.dratavia.album.widget.rounder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image center-cropped into a circle (the default) or a rounded
 * rectangle, optionally under a cover colour.
 */
public class RoundImageView extends ImageView {

    /** setType value for a circle; any other value gives a rounded rectangle. */
    public static final int TYPE_CIRCLE = 0;

    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCoverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    private final RectF mRect = new RectF();
    /**
     * Corner radius of the rounded rectangle, 10dp in pixels.
     */
    private final float mBorderRadius;
    private int mType = TYPE_CIRCLE;
    /**
     * 0 means no cover is drawn.
     */
    private int mCoverColor;
    private Drawable mLastDrawable;
    private Bitmap mBitmap;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderRadius = 10 * getResources().getDisplayMetrics().density;
    }

    public void setType(int type) {
        if (mType != type) {
            mType = type;
            invalidate();
        }
    }

    /**
     * Draws the colour (usually half transparent) over the image, inside the same shape.
     */
    public void setCoverColor(int color) {
        mCoverColor = color;
        mCoverPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the drawable never paints itself; only the shader shape
        // is drawn.
        Bitmap bitmap = getBitmap();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (bitmap == null || width <= 0 || height <= 0) {
            return;
        }
        if (mType == TYPE_CIRCLE) {
            // The circle uses the largest square that fits, centred in the content box by the left
            // and top offsets below.
            width = height = Math.min(width, height);
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - height) / 2f;
        mRect.set(left, top, left + width, top + height);

        // Taking the larger ratio makes the image cover the whole shape and crops the overflow.
        // Example: a 200x100 bitmap in a 100px square scales by max(0.5, 1) = 1 and shifts left by
        // 50, so the middle half shows.
        float scale = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate(left + (width - bitmap.getWidth() * scale) / 2f,
                top + (height - bitmap.getHeight() * scale) / 2f);
        // CLAMP matters only at edges the scaled image does not reach, and cover scaling leaves no
        // such edge.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(mMatrix);
        mBitmapPaint.setShader(shader);

        drawShape(canvas, mBitmapPaint);
        // Colour 0 is fully transparent, so skipping it gives the same picture.
        if (mCoverColor != 0) {
            drawShape(canvas, mCoverPaint);
        }
    }

    private void drawShape(Canvas canvas, Paint paint) {
        if (mType == TYPE_CIRCLE) {
            canvas.drawCircle(mRect.centerX(), mRect.centerY(), mRect.width() / 2f, paint);
        } else {
            canvas.drawRoundRect(mRect, mBorderRadius, mBorderRadius, paint);
        }
    }

    private Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // The comparison is by instance, so a drawable whose content changes without the drawable
        // being replaced keeps its earlier rendering.
        if (drawable != mLastDrawable) {
            // Drawables without an intrinsic size, such as a ColorDrawable, are rendered at the
            // view's size, and at least 1px so that createBitmap accepts the size.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(getWidth(), 1);
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(getHeight(), 1);
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mBitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            mLastDrawable = drawable;
        }
        return mBitmap;
    }
}
