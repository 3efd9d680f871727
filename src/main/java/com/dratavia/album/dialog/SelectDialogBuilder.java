/*
 * Builds a bottom-anchored, full-width two-choice sheet from dialog_photo_select_layout. The
 * positive text and tap go to the camera row and the negative text and tap to the album row, and
 * each row is hidden when its text is empty. Taps go to DialogButtonOnClickListener with the
 * dialog, and nothing here closes it.
 */
package com.dratavia.album.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavia.album.R;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.ViewHelper;

public class SelectDialogBuilder extends DialogBuilder {

    private DialogButtonOnClickListener mDialogButtonOnClickListener;

    /**
     * Protected, so code outside this package and its subclasses builds it through
     * DialogBuilderFactory.
     */
    protected SelectDialogBuilder(Context context) {
        super(context);
    }

    public SelectDialogBuilder setDialogButtonOnClickListener(DialogButtonOnClickListener listener) {
        mDialogButtonOnClickListener = listener;
        return this;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.dialog_photo_select_layout;
    }

    @Override
    protected void doInitSubView(View initialView) {


        LinearLayout positive_ll = ViewHelper.queryViewById(initialView, R.id.camera_ll);
        TextView positive_tv = ViewHelper.queryViewById(initialView, R.id.camera_tv);
        LinearLayout negative_ll = ViewHelper.queryViewById(initialView, R.id.album_ll);
        TextView negative_tv = ViewHelper.queryViewById(initialView, R.id.album_tv);


        // Text set with a DialogInterface listener only labels the row here; taps go only to
        // mDialogButtonOnClickListener.
        if (!StringHelper.isEmpty(getPositiveButtonText())) {
            positive_tv.setText(positiveButtonText);
            positive_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialogButtonOnClickListener != null) {
                        mDialogButtonOnClickListener.positiveOnClick(getDialog());
                    }
                }
            });
        } else {
            positive_ll.setVisibility(View.GONE);
        }

        if (!StringHelper.isEmpty(getNegativeButtonText())) {
            negative_tv.setText(negativeButtonText);
            negative_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialogButtonOnClickListener != null) {
                        mDialogButtonOnClickListener.negativeOnClick(getDialog());
                    }
                }
            });
        } else {
            negative_ll.setVisibility(View.GONE);
        }

        // getDialog() is non-null here because Create() assigns the dialog before calling
        // doInitSubView.
        Window win = getDialog().getWindow();
        win.setGravity(Gravity.BOTTOM);
        // Clears the decor view's padding so the full width set below is not inset by it.
        win.getDecorView().setPadding(0, 0, 0, 0);

        // Attributes are changed on the returned object and reapplied with setAttributes so the
        // window picks them up.
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
    }

    @Override
    protected void doSetupData() {
    }

    public interface DialogButtonOnClickListener {
        void positiveOnClick(Dialog dialog);

        void negativeOnClick(Dialog dialog);
    }
}
