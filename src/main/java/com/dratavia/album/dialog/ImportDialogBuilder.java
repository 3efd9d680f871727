/*
 * Builds a dialog with a text field and two buttons from dialog_pt_import_layout. The length
 * limit, initial text and button listener are stored on the builder and applied only when Create()
 * runs doInitSubView, so they must be set before Create(). Either button hands the dialog and the
 * field's current text to DialogButtonOnClickListener, and neither closes the dialog itself.
 */
package com.dratavia.album.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dratavia.album.R;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.ViewHelper;

public class ImportDialogBuilder extends DialogBuilder {
    private DialogButtonOnClickListener mDialogButtonOnClickListener;
    private EditText etx_tag;
    /**
     * Maximum typed length, 8 unless setInputLimit changes it.
     */
    private int mInputlengthLimit = 8;
    private String inputText;

    /**
     * Protected, so code outside this package and its subclasses builds it through
     * DialogBuilderFactory.
     */
    protected ImportDialogBuilder(Context context) {
        super(context);
    }

    public ImportDialogBuilder setDialogButtonOnClickListener(DialogButtonOnClickListener listener) {
        mDialogButtonOnClickListener = listener;
        return this;
    }

    /**
     * Negative lengths throw IllegalArgumentException; 0 is accepted, and then no character can be
     * entered.
     */
    public ImportDialogBuilder setInputLimit(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("length is must >=0");
        } else {
            mInputlengthLimit = length;
        }

        return this;
    }

    public ImportDialogBuilder setInputText(String inputText) {
        this.inputText = inputText;
        return this;
    }


    @Override
    protected int getContentViewId() {
        return R.layout.dialog_pt_import_layout;
    }

    @Override
    protected void doInitSubView(View initialView) {

        etx_tag = ViewHelper.queryViewById(initialView,
                R.id.etx_tag);

        if (etx_tag != null) {
            // The filter is set before the initial text, so it truncates that text too: with the
            // limit of 8, "abcdefghij" shows as "abcdefgh".
            etx_tag.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mInputlengthLimit)});
        }

        if (!StringHelper.isEmpty(inputText)) {
            etx_tag.setText(inputText);
        }

        TextView tv_message = ViewHelper.queryViewById(initialView,
                R.id.tv_message);
        if (!StringHelper.isEmpty(getMessage())) {
            tv_message.setText(getMessage());
        }

        Button positiveButton = ViewHelper.queryViewById(initialView,
                R.id.positiveButton);
        Button negativeButton = ViewHelper.queryViewById(initialView,
                R.id.negativeButton);

        if (!StringHelper.isEmpty(getPositiveButtonText())) {
            positiveButton.setText(positiveButtonText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing without a listener; the negative button passes the text the
                    // same way.
                    if (mDialogButtonOnClickListener != null && etx_tag.getText() != null) {
                        mDialogButtonOnClickListener.positiveOnClick(getDialog(), etx_tag.getText().toString());
                    }
                }
            });
        } else {
            positiveButton.setVisibility(View.GONE);
        }

        if (!StringHelper.isEmpty(getNegativeButtonText())) {
            negativeButton.setText(negativeButtonText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialogButtonOnClickListener != null && etx_tag.getText() != null) {
                        mDialogButtonOnClickListener.negativeOnClick(getDialog(), etx_tag.getText().toString());
                    }
                }
            });
        } else {
            negativeButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void doSetupData() {
    }

    /**
     * Both callbacks get the dialog and the field's text, so a cancel can still see what was
     * typed.
     */
    public interface DialogButtonOnClickListener {
        void positiveOnClick(Dialog dialog, String inputText);

        void negativeOnClick(Dialog dialog, String inputText);
    }
}
