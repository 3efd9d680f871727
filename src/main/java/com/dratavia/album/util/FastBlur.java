/*
 * Makes a frosted background. applyBlur draws the part of source behind target into a bitmap
 * shrunk by scaleFactor. It blurs that bitmap with repeated box blurs, tints it with the overlay
 * color and sets it as target's background. The constructor only stores parameters, and applyBlur
 * needs laid-out views for real sizes and positions. blur, boxBlur and clamp work only on the int
 * arrays they are given.
 */
package com.dratavia.album.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * 把 source 上被 target 覆盖的区域缩小、模糊并叠加一层颜色后, 设为 target 的背景.
 */
public class FastBlur {

    private final Activity mActivity;
    private final int mRadius;
    private final float mScaleFactor;
    private final int mOverlayColor;
    private final View mSource;
    private final View mTarget;
    private final int mOffsetX;
    private final int mOffsetY;

    /**
     * radius 为缩小后图上的模糊半径, scaleFactor 为缩小倍数, offsetX/offsetY 为额外偏移.
     */
    public FastBlur(Activity activity, float radius, float scaleFactor, int overlayColor,
                    View source, View target, int offsetX, int offsetY) {
        mActivity = activity;
        // Truncated and at least 1, so 0.5 becomes 1.
        mRadius = Math.max(1, (int) radius);
        mScaleFactor = scaleFactor;
        mOverlayColor = overlayColor;
        mSource = source;
        mTarget = target;
        mOffsetX = offsetX;
        mOffsetY = offsetY;
    }

    public void applyBlur() {
        // target 尚未布局(宽高为 0)时按 source 的大小处理
        int width = mTarget.getWidth() > 0 ? mTarget.getWidth() : mSource.getWidth();
        int height = mTarget.getHeight() > 0 ? mTarget.getHeight() : mSource.getHeight();
        // A width of 1080 with scaleFactor 8 gives 135.
        int w = (int) (width / mScaleFactor);
        int h = (int) (height / mScaleFactor);
        // Nothing happens while both views still measure 0 or the scale leaves under one pixel.
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] sourceLoc = new int[2];
        int[] targetLoc = new int[2];
        mSource.getLocationInWindow(sourceLoc);
        mTarget.getLocationInWindow(targetLoc);
        // 目标最终停在未平移的位置
        float dx = targetLoc[0] - mTarget.getTranslationX() - sourceLoc[0] + mOffsetX;
        float dy = targetLoc[1] - mTarget.getTranslationY() - sourceLoc[1] + mOffsetY;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scale comes before translate, so dx and dy are in source pixels. An offset of 100 moves
        // the small bitmap by 100/scaleFactor pixels.
        canvas.scale(1 / mScaleFactor, 1 / mScaleFactor);
        canvas.translate(-dx, -dy);
        // Whatever of source falls outside the w x h bitmap is clipped.
        mSource.draw(canvas);

        blur(bitmap, mRadius);
        // Drawn after the blur so the tint stays even. drawColor blends over the pixels, so a
        // translucent color tints rather than replaces.
        new Canvas(bitmap).drawColor(mOverlayColor);
        mTarget.setBackground(new BitmapDrawable(mActivity.getResources(), bitmap));
    }

    /**
     * 横竖两个方向各做两遍盒式模糊, 近似高斯模糊.
     */
    private static void blur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Two full-size buffers: a 135x240 bitmap needs 32,400 ints each.
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each boxBlur call transposes, so after each pair pixels is back in row order with rows
        // blurred both ways.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, temp, w, h, radius);
            boxBlur(temp, pixels, h, w, radius);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * 对 in 的每一行做盒式模糊, 结果转置写入 out (所以调用两次即完成横竖两个方向).
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius) {
        // The window width: radius 3 averages 7 pixels.
        int div = radius * 2 + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, r = 0, g = 0, b = 0;
            // The starting window for x = 0 clamps at the edge. With radius 2, pixel 0 is counted
            // three times.
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + clamp(i, w)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                // Written at x*h+y, the result is transposed, so the next call blurs the former
                // columns as rows.
                out[x * h + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                // Sliding window: one pixel enters at x+radius+1 and one leaves at x-radius, so
                // each row costs O(w) whatever the radius.
                int add = in[row + clamp(x + radius + 1, w)];
                int remove = in[row + clamp(x - radius, w)];
                // The unsigned shift keeps alpha positive. Sums reach at most 255*div, well within
                // int.
                a += (add >>> 24) - (remove >>> 24);
                r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                b += (add & 0xff) - (remove & 0xff);
            }
        }
    }

    private static int clamp(int i, int max) {
        // Edge clamping repeats the first or last pixel for indices outside the row.
        return i < 0 ? 0 : (i >= max ? max - 1 : i);
    }
}
