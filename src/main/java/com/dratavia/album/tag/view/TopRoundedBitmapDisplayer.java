/*
 * Universal Image Loader displayer that wraps each bitmap in a drawable with rounded top corners
 * and square bottom corners. The drawable paints through a BitmapShader. Its local matrix is
 * recomputed in onBoundsChange to stretch the whole bitmap over the bounds without keeping the
 * aspect ratio. draw fills a round rect, then a plain rect over its lower part, with the same
 * paint.
 */
package com.dratavia.album.tag.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows the loaded bitmap stretched to the view with only its two top corners rounded, for
 * cover cards whose lower edge meets a caption.
 */
public class TopRoundedBitmapDisplayer implements BitmapDisplayer {

    /**
     * In pixels, and applied to both top corners alike.
     */
    private final int cornerRadius;

    public TopRoundedBitmapDisplayer(int cornerRadiusPixels) {
        this.cornerRadius = cornerRadiusPixels;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // A new drawable is made for every displayed bitmap, and loadedFrom plays no part.
        imageAware.setImageDrawable(new TopRoundedDrawable(bitmap, cornerRadius));
    }

    static class TopRoundedDrawable extends Drawable {

        private final float radius;
        private final RectF bitmapRect;
        /**
         * Stays empty until onBoundsChange, so drawing before bounds are set paints nothing.
         */
        private final RectF rect = new RectF();
        private final BitmapShader shader;
        private final Paint paint;

        TopRoundedDrawable(Bitmap bitmap, int radius) {
            this.radius = radius;
            bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // CLAMP repeats edge pixels wherever the mapped bitmap does not reach. FILL mapping
            // normally covers the bounds exactly.
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(shader);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            rect.set(bounds);
            Matrix matrix = new Matrix();
            // FILL scales x and y separately. A 400x300 bitmap in 200x200 bounds is scaled 0.5
            // across and about 0.667 down.
            matrix.setRectToRect(bitmapRect, rect, Matrix.ScaleToFit.FILL);
            shader.setLocalMatrix(matrix);
        }

        @Override
        public void draw(Canvas canvas) {
            // Both shapes use the same shader paint, so where they overlap they show the same
            // pixels. With radius 20 and height 100, only the top 20 px keep the rounded outline.
            // Math.min stops the second rect from starting below the bottom when the radius
            // exceeds the height.
            canvas.drawRoundRect(rect, radius, radius, paint);
            // Square off the bottom corners by painting over the lower part of the round rect.
            canvas.drawRect(rect.left, rect.top + Math.min(radius, rect.height()), rect.right, rect.bottom, paint);
        }

        @Override
        public int getOpacity() {
            // Translucent because the cut-off corners are transparent.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and the color filter go to the shared paint and take effect on the next draw.
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }
    }
}
