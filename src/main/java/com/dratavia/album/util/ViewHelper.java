/*
 * Finds a view by id under a parent and returns it as whichever View subtype the caller assigns it
 * to, so call sites need no explicit cast.
 */
package com.dratavia.album.util;

import android.view.View;

public class ViewHelper {

    public static <T extends View> T queryViewById(View parent, int id) {
        return parent.findViewById(id);
    }
}
