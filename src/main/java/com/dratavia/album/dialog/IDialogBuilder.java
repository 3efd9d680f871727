/*
 * Declares the single Create() step that yields a Dialog subtype.
 */
package com.dratavia.album.dialog;

import android.app.Dialog;

public interface IDialogBuilder<T extends Dialog> {
    public T Create();
}
