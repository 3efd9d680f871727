package com.dratavia.album.base;

import android.view.View;

/**
 * 所有Actitvy需要实现的接口
 */
public interface IActivityInterface {
    /**
     * Activity布局文件id int
     *
     * @return the int
     */
    int doGetContentViewId();

    /**
     * Activity布局的初始化.给布局中的各个元素添加监听器.
     *
     * @param contentView the content view
     */
    void doInitSubViews(View contentView);

    /**
     * Actitity的业务初始化.
     */
    void doInitData();
}
