/*
 * Builds a two-button confirmation dialog from dialog_pt_confirm_layout, filling in the message,
 * button texts and listeners that DialogBuilder's setters stored, once Create() calls
 * doInitSubView.
 */
package com.dratavia.album.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dratavia.album.R;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.ViewHelper;

public class ConfirmDialogBuilder extends DialogBuilder {

    public ConfirmDialogBuilder(Context context) {
        super(context);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.dialog_pt_confirm_layout;
    }

    @Override
    protected void doInitSubView(View initialView) {
        TextView tv_message = ViewHelper.queryViewById(initialView,
                R.id.tv_message);
        // An empty or null message keeps whatever text the layout defines.
        if (!StringHelper.isEmpty(getMessage())) {
            tv_message.setText(getMessage());
        }

        Button positiveButton = ViewHelper.queryViewById(initialView,
                R.id.positiveButton);
        Button negativeButton = ViewHelper.queryViewById(initialView,
                R.id.negativeButton);

        // Empty text hides the button; text without a listener shows a button that does nothing
        // when tapped.
        if (!StringHelper.isEmpty(getPositiveButtonText())) {
            positiveButton.setText(positiveButtonText);
            if (positiveButtonClickListener != null) {
            	positiveButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Nothing here dismisses the dialog, so the listener must close it if it
						// should go away.
						positiveButtonClickListener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
					}
				});
            }
        } else {
            positiveButton.setVisibility(View.GONE);
        }

        if (!StringHelper.isEmpty(getNegativeButtonText())) {
            negativeButton.setText(negativeButtonText);
            if (negativeButtonClickListener != null) {
            	negativeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						negativeButtonClickListener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
					}
				});
            }
        } else {
            negativeButton.setVisibility(View.GONE);
        }
    }

    /**
     * No data step is needed; all setup happens in doInitSubView.
     */
    @Override
    protected void doSetupData() {
    }
}
