package com.dratavia.album.widget.pttag;

import android.content.Context;
import android.widget.ToggleButton;

/**
 * A tag chip. It only keeps a checked state when check is enabled, and it never swaps its text
 * for the on/off labels of a ToggleButton.
 */
public class PtTagView extends ToggleButton {

    private boolean mCheckEnable = true;

    public PtTagView(Context context) {
        super(context);
        setTextOn(null);
        setTextOff(null);
    }

    public void setCheckEnable(boolean checkEnable) {
        mCheckEnable = checkEnable;
        if (!checkEnable) {
            super.setChecked(false);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        if (mCheckEnable) {
            super.setChecked(checked);
        }
    }
}
