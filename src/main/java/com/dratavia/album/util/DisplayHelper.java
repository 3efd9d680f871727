/*
 * Caches the display metrics of the context given to init and answers screen size and dp-to-pixel
 * conversion from them. Calls made before init hit a null field.
 */
package com.dratavia.album.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸工具, 使用前须先 init.
 */
public class DisplayHelper {

    private static DisplayMetrics sMetrics;

    public static void init(Context context) {
        sMetrics = context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return sMetrics.widthPixels;
    }

    public static int getScreenHeight() {
        return sMetrics.heightPixels;
    }

    public static int dipTopx(float dp) {
        // Adding 0.5 rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5, so 5 px.
        return (int) (dp * sMetrics.density + 0.5f);
    }
}
