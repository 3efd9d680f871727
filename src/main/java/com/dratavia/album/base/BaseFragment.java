/*
 * Fragment base class that inflates its layout in onCreateView and then calls the view hook and
 * the data hook in that order; subclasses override all three. The host is kept typed as
 * BaseActivity.
 */
package com.dratavia.album.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 所有Fragment的基类, 宿主必须是 BaseActivity. onCreateView 加载 doGetContentViewId 的布局,
 * 再依次调用 doInitSubViews 和 doInitDataes.
 */
public class BaseFragment extends Fragment {

    protected BaseActivity mActivity;
    private View mRootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a BaseActivity throws ClassCastException here.
        mActivity = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        mRootView = inflater.inflate(doGetContentViewId(), container, false);
        doInitSubViews(mRootView);
        doInitDataes();
        return mRootView;
    }

    public int doGetContentViewId() {
        // 0 is not a layout id, so a subclass that inflates a view must override this.
        return 0;
    }

    public void doInitSubViews(View rootView) {
    }

    public void doInitDataes() {
    }

    public <T extends View> T queryViewById(int id) {
        // Works only after onCreateView has set mRootView; earlier it throws NullPointerException.
        return mRootView.findViewById(id);
    }
}
