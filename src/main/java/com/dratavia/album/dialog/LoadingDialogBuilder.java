/*
 * Builds a loading dialog from dialog_pt_loading_layout that dismisses itself three seconds after
 * Create() builds it, counted from creation rather than from show().
 */
package com.dratavia.album.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.dratavia.album.R;

public class LoadingDialogBuilder extends DialogBuilder {

    public LoadingDialogBuilder(Context context) {
        super(context);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.dialog_pt_loading_layout;
    }

    @Override
    protected void doInitSubView(View initialView) {
        // The Handler binds to the calling thread's Looper, and getDialog() is read only when the
        // timer fires, so it dismisses the dialog this builder created last.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        }, 3000);
    }

    @Override
    protected void doSetupData() {
    }
}
