/*
 * Maps a DialogType to a new instance of the matching DialogBuilder subclass, defaulting to
 * CONFIRM when only a context is given; each Builder() call returns a fresh builder.
 */
package com.dratavia.album.dialog;

import android.content.Context;

public class DialogBuilderFactory<T extends DialogBuilder> {

    private DialogType mType = DialogType.CONFIRM;
    private Context mContext;

    public DialogBuilderFactory(Context context, DialogType type) {
        mContext = context;
        mType = type;
    }

    public DialogBuilderFactory(Context context) {
        this(context, DialogType.CONFIRM);
    }

    /**
     * The cast to T is unchecked, so a T that does not match the type fails with
     * ClassCastException where the caller stores the result, not here.
     */
    @SuppressWarnings("unchecked")
    public T Builder() {
        T t = null;
        // A null type makes this switch throw NullPointerException.
        switch (mType) {
            case CONFIRM:
                t = (T) new ConfirmDialogBuilder(mContext);
                break;
            case IMPORT:
                t = (T) new ImportDialogBuilder(mContext);
                break;
            case LOADING:
                t = (T) new LoadingDialogBuilder(mContext);
                break;
            case SELECT:
                t = (T) new SelectDialogBuilder(mContext);
                break;
            case MESSAGE:
                t = (T) new MessageDialogBuilder(mContext);
                break;
            case SHAREAPP:
            	t = (T) new ShareAppDialogBuilder(mContext);
            	break;
            default:
                break;
        }

        return t;
    }

    public enum DialogType {
        CONFIRM, IMPORT, LOADING, SELECT,MESSAGE,SHAREAPP
    }
}
