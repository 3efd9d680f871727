/*
 * Holds the shared state for this package's dialog builders and turns it into an
 * android.app.Dialog. Chained setters record a message, two button texts and their DialogInterface
 * listeners. Create() then makes the Dialog, inflates the subclass's layout and calls the subclass
 * hooks that bind that state to views. Subclasses supply the layout id and the two hooks, and may
 * override setWindowAnim to style the window before content is set.
 */
package com.dratavia.album.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.dratavia.album.R;

public abstract class DialogBuilder implements IDialogBuilder {
    protected Context context;
    protected String message;
    protected String positiveButtonText;
    protected String negativeButtonText;
    /**
     * Listeners stay null when a button is set without one; each subclass decides what a tap does
     * then.
     */
    protected DialogInterface.OnClickListener positiveButtonClickListener;
    protected DialogInterface.OnClickListener negativeButtonClickListener;
    /**
     * The dialog from the last Create() call; null before the first call.
     */
    private Dialog mDialog;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    protected abstract int getContentViewId();

    public DialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public String getPositiveButtonText() {
        return positiveButtonText;
    }
    
    public String getNegativeButtonText() {
        return negativeButtonText;
    }

    public DialogBuilder setMessage(int message) {
        this.message = (String) context.getText(message);
        return this;
    }

    public DialogBuilder setPositiveButton(int positiveButtonText,
                                           DialogInterface.OnClickListener listener) {
        this.positiveButtonText = (String) context.getText(positiveButtonText);
        this.positiveButtonClickListener = listener;
        return this;
    }

    public DialogBuilder setPositiveButton(String positiveButtonText,
            DialogInterface.OnClickListener listener) {
        this.positiveButtonText = positiveButtonText;
        this.positiveButtonClickListener = listener;
        return this;
    }
    
    /**
     * Overloads without a listener clear it: setPositiveButton("OK", l) followed by
     * setPositiveButton("OK") leaves no positive listener.
     */
    public DialogBuilder setPositiveButton(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
        this.positiveButtonClickListener = null;
        return this;
    }

    protected abstract void doInitSubView(View initialView);

    protected abstract void doSetupData();

    public DialogBuilder setPositiveButton(int positiveButtonText) {
    	this.positiveButtonText=(String) context.getText(positiveButtonText);
    	this.positiveButtonClickListener = null;
		return this;
	}

	public DialogBuilder setNegativeButton(int negativeButtonText,
            DialogInterface.OnClickListener listener) {
        this.negativeButtonText = (String) context.getText(negativeButtonText);
        this.negativeButtonClickListener = listener;
        return this;
    }
    
    public DialogBuilder setNegativeButton(int negativeButtonText) {
        this.negativeButtonText = (String) context.getText(negativeButtonText);
        this.negativeButtonClickListener = null;
        return this;
    }
    
    public DialogBuilder setNegativeButton(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
        this.negativeButtonClickListener = null;
        return this;
    }

    public DialogBuilder setNegativeButton(String negativeButtonText,
            DialogInterface.OnClickListener listener) {
        this.negativeButtonText = negativeButtonText;
        this.negativeButtonClickListener = listener;
        return this;
    }
    
    protected void setWindowAnim(Dialog dialog){}

    @Override
    public Dialog Create() {
        // mDialog is assigned first so getDialog() already works inside doInitSubView and the
        // click listeners it registers.
        mDialog = new Dialog(context, R.style.pt_dialog_style);
        mDialog.setCanceledOnTouchOutside(false);
        int layout_id = getContentViewId();

        if (layout_id <= 0) {
            throw new IllegalArgumentException("content view is illegal");
        }

        View layout = LayoutInflater.from(context).inflate(layout_id, null);
        // The window hook runs before the content view is set and before the subclass view hooks.
        setWindowAnim(mDialog);
        mDialog.setContentView(layout);
        // Content is set before doInitSubView, so subclasses can adjust the dialog's window there,
        // as SelectDialogBuilder does.
        doInitSubView(layout);
        doSetupData();

        // Each call builds a new Dialog and replaces mDialog; the returned dialog is not shown
        // yet, so the caller calls show().
        return mDialog;
    }

    public Dialog getDialog() {
        return mDialog;
    }
}
