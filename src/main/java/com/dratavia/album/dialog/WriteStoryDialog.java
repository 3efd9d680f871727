/*
 * Shows a text-entry dialog with a live character counter and two buttons that both hand the
 * current text to one listener. Callers must configure the limit and the initial text before the
 * base builder calls doInitSubView, because that method reads both values when it sets up the
 * field. Neither button closes the dialog itself; the listener receives the dialog and decides
 * what to do.
 */
package com.dratavia.album.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dratavia.album.R;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.ViewHelper;

public class WriteStoryDialog extends DialogBuilder {

    private EditText mEditText;
    private DialogButtonOnClickListener mDialogButtonOnClickListener;
    /**
     * The default cap is 8 characters. It is applied as an InputFilter in doInitSubView, so
     * changing it after that point does not affect the field.
     */
    private int mInputlengthLimit = 8;
    private TextView tv_count_limit;

    public WriteStoryDialog(Context context) {
        super(context);
    }

    public WriteStoryDialog setDialogButtonOnClickListener(DialogButtonOnClickListener listener) {
        mDialogButtonOnClickListener = listener;
        return this;
    }

    public WriteStoryDialog setInputLimit(int length) {
        // Zero is allowed and blocks all typing; only negative values are rejected.
        if (length < 0) {
            throw new IllegalArgumentException("length is must >=0");
        }
        mInputlengthLimit = length;
        return this;
    }

    public interface DialogButtonOnClickListener {
        public void negativeOnClick(Dialog dialog, String returnString);

        public void positiveOnClick(Dialog dialog, String returnString);
    }

    private String inputText;
    public WriteStoryDialog setInputText(String inputText) {
        this.inputText = inputText ;
        return this ;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.dialog_write_story_layout;
    }

    @Override
    protected void doInitSubView(View view) {
        mEditText = ViewHelper.queryViewById(view, R.id.editText);
        tv_count_limit = ViewHelper.queryViewById(view, R.id.tv_count_limit);
        if (mEditText != null) {
            // The filter keeps typed and pasted text within mInputlengthLimit characters.
            mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mInputlengthLimit) });
        }
        // Prefilled text shows its length in the counter right away, because the watcher is
        // registered afterwards and does not see this setText.
        if (!StringHelper.isEmpty(inputText)){
            mEditText.setText(inputText);
            tv_count_limit.setText(inputText.length() + "/100");
        }

        mEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void afterTextChanged(Editable s) {
                // The counter shows the current length over a fixed 100, whatever the input limit
                // is; for example, "hello" shows 5/100.
                tv_count_limit.setText(s.toString().length() + "/100");
            }
        });

        TextView tv_message = ViewHelper.queryViewById(view, R.id.tv_message);
        if (!StringHelper.isEmpty(getMessage())) {
            tv_message.setText(getMessage());
        }
        Button positiveButton = ViewHelper.queryViewById(view, R.id.positiveButton);
        Button negativeButton = ViewHelper.queryViewById(view, R.id.negativeButton);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing happens without a listener. Both buttons pass the raw text, which may be
                // empty.
                if (mDialogButtonOnClickListener != null && mEditText.getText() != null) {
                    mDialogButtonOnClickListener.positiveOnClick(WriteStoryDialog.this.getDialog(), mEditText.getText().toString());
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDialogButtonOnClickListener != null && mEditText.getText() != null) {
                    mDialogButtonOnClickListener.negativeOnClick(WriteStoryDialog.this.getDialog(), mEditText.getText().toString());
                }
            }
        });

    }

    @Override
    protected void doSetupData() {

    }

}
