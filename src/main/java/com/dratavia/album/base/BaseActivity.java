/*
 * Gives subclasses a fixed setup order in onCreate, plus helpers for finding views, routing clicks
 * to the activity's own onClick, showing short toasts and posting to the UI thread. The layout id,
 * view setup and data setup hooks come from IActivityInterface, so each subclass supplies them.
 */
package com.dratavia.album.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

/**
 * 所有Activity的基类. onCreate 依次调用 doBefore, 设置 doGetContentViewId 的布局,
 * doInitSubViews(布局根视图), doInitData.
 */
public abstract class BaseActivity extends FragmentActivity implements IActivityInterface, View.OnClickListener {

    protected Context mContext;
    protected BaseActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any hook runs, so subclasses can use both fields inside doBefore.
        mContext = mActivity = this;
        doBefore();
        // Inflated with a null parent, so layout_ attributes on the root element are not applied;
        // this same root view is passed to doInitSubViews.
        View contentView = getLayoutInflater().inflate(doGetContentViewId(), null);
        setContentView(contentView);
        doInitSubViews(contentView);
        doInitData();
    }

    /**
     * 在 setContentView 之前调用.
     */
    public void doBefore() {
    }

    public <T extends View> T queryViewById(int id) {
        // The result type is inferred from the assignment; a mismatched type fails with
        // ClassCastException at the call site.
        return findViewById(id);
    }

    /**
     * setClick 为 true 时把本 Activity 设为该视图的点击监听.
     */
    public <T extends View> T queryViewById(int id, boolean setClick) {
        T view = findViewById(id);
        // A missing view returns null and gets no listener.
        if (setClick && view != null) {
            view.setOnClickListener(this);
        }
        return view;
    }

    /**
     * Ids not found in the current layout are skipped without error.
     */
    public void addOnClickListener(int... ids) {
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    public void addOnClickListener(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    public void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    public void runOnUI(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
