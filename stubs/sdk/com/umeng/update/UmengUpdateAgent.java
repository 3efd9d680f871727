// Stands in for the Umeng update SDK (com.umeng.update.UmengUpdateAgent); it always reports no update.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    /**
     * Checks for a new version. There never is one here, so no dialog is shown.
     */
    public static void update(Context context) {
    }
}
